/*
 * Plays the part of the Android host for the start command and the tests: it starts activities
 * under Robolectric as the system would (the launcher's MAIN activity, then each activity that the
 * app starts), lets simulated time pass, and reads what the screen shows. As on Android, only the
 * top activity is resumed and those under it are stopped; each lifecycle step runs once.
 */
package com.garlezo.stubs

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import java.io.File
import java.util.concurrent.TimeUnit

class AndroidHost {
    private val stack = mutableListOf<ActivityController<out Activity>>()

    val current: Activity get() = stack.last().get()

    init {
        // a new host starts from a clean slate: nothing that was started before it is followed
        while (shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity != null) continue
    }

    fun <T : Activity> launch(type: Class<T>, intent: Intent? = null): T {
        val below = stack.lastOrNull()?.pause()
        val controller = Robolectric.buildActivity(type, intent).setup()
        stack += controller
        below?.stop()
        return controller.get()
    }

    /** Lets [millis] of simulated time pass, starting the activities the app asks for. */
    fun run(millis: Long = 0, step: Long = 100) {
        var left = millis
        do {
            ShadowLooper.idleMainLooper(minOf(step, left), TimeUnit.MILLISECONDS)
            left -= step
            followStartedActivities()
            destroyFinished()
        } while (left > 0)
    }

    private fun followStartedActivities() {
        while (true) {
            // Robolectric keeps one queue of started activities; system screens (no component) are taken off it, not launched
            val intent = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity ?: return
            val type = Class.forName(intent.component?.className ?: continue).asSubclass(Activity::class.java)
            val target = stack.firstOrNull { it.get().javaClass == type }
            if (target != null && intent.flags and Intent.FLAG_ACTIVITY_CLEAR_TOP != 0) {
                val top = stack.last().pause()
                val cleared = stack.drop(stack.indexOf(target) + 1)
                stack.removeAll(cleared)
                if (target !== top) target.restart()
                target.newIntent(intent).resume()
                cleared.forEach { (if (it === top) it.stop() else it).destroy() }
            } else {
                launch(type, intent)
            }
            ShadowLooper.idleMainLooper()
        }
    }

    /** Destroys the finished activities; when the top one finishes, the one under it comes back. */
    private fun destroyFinished() {
        val top = stack.lastOrNull() ?: return
        val finished = stack.filter { it.get().isFinishing }
        stack.removeAll(finished)
        if (top in finished) {
            top.pause()
            stack.lastOrNull()?.restart()?.resume()
            top.stop()
        }
        finished.forEach { it.destroy() }
    }

    /** What the screen shows: the activity's visible texts, then those of a dialog in front of it. */
    fun screen(): String {
        val dialog = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }
        val dialogTexts = dialog?.window?.decorView?.let { texts(it) }.orEmpty()
        return current.javaClass.simpleName + ": " + texts(current.window.decorView).joinToString(" | ") +
            if (dialogTexts.isEmpty()) "" else "\n  dialog: " + dialogTexts.joinToString(" | ")
    }

    fun screenshot(file: File) {
        val root = current.window.decorView
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    companion object {
        /** The visible texts under [root]. */
        fun texts(root: View): List<String> = when {
            root.visibility != View.VISIBLE -> emptyList()
            root is ViewGroup -> (0 until root.childCount).flatMap { texts(root.getChildAt(it)) }
            root is TextView -> listOf(root.text.toString()).filter { it.isNotEmpty() }
            else -> emptyList()
        }
    }
}
