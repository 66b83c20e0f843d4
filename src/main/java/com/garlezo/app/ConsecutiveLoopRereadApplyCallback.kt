/*
 * Receives the outcome of writing the consecutive loop reread delay and logs it. On the UI thread
 * it then raises the shared completion counter. A failure shows a toast only while the shared
 * error flag is still clear, and then sets the flag. Every result goes to the activity's
 * completion check with the counter, the target count and the dialog.
 */
package com.garlezo.app

import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import kotlin.jvm.internal.Ref

/**
 * Callback pour l'application du délai de relecture de boucle consécutive
 */
class ConsecutiveLoopRereadApplyCallback(
    private val activity: MainActivity,
    private val operationsCompleted: Ref.IntRef,
    private val hasError: Ref.BooleanRef,
    private val operationsToComplete: Ref.IntRef,
    private val dialog: AlertDialog
) : (Boolean) -> Unit {
    override fun invoke(success: Boolean) {
        activity.runOnUiThread {
            activity.debugLog("Consecutive loop reread delay write result: $success")
            // The counter grows before the check is called, so the check already counts this write
            // as done.
            operationsCompleted.element++
            if (!success && !hasError.element) {
                hasError.element = true
                Toast.makeText(
                    activity,
                    activity.getString(R.string.consecutive_loop_reread_apply_error),
                    Toast.LENGTH_SHORT
                ).show()
            }
            activity.showSettingsDialogCheckCompletion(operationsCompleted, operationsToComplete, hasError, activity, dialog)
        }
    }
}
