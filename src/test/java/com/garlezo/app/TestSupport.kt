package com.garlezo.app

import android.Manifest
import android.app.Activity
import android.app.Application
import android.app.Dialog
import android.bluetooth.BluetoothManager
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import com.garlezo.stubs.AndroidHost
import com.garlezo.stubs.GarlezoReader
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast

val app: Application get() = RuntimeEnvironment.getApplication()

/**
 * The app's managers are process-wide singletons; Robolectric gives every test a new application,
 * so each test starts them afresh (and a "restart" of the app is a fresh start too).
 */
fun restartApp() {
    GarlezoReader.removeAll()
    listOf(
        ListManager::class.java to "INSTANCE",
        PreferenceManager::class.java to "instance",
        BleManager::class.java to "instance"
    ).forEach { (type, field) ->
        type.getDeclaredField(field).apply { isAccessible = true }.set(null, null)
    }
}

/** A phone with Bluetooth on and the BLE permissions granted. */
fun bluetoothReady() {
    shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
    shadowOf(app.getSystemService(BluetoothManager::class.java).adapter).setEnabled(true)
}

fun idle() = ShadowLooper.idleMainLooper()

fun texts(activity: Activity) = AndroidHost.texts(activity.window.decorView)

fun texts(root: View) = AndroidHost.texts(root)

const val READER_ADDRESS = "C4:DE:E2:10:20:30"

/** The reader stand-in with the values a test gives it, in range. */
fun readerInRange(rereadDelay: Int? = 3) = GarlezoReader(
    address = READER_ADDRESS, name = "Garlezo 0042", firmwareVersion = "2.3.1", batteryLevel = 82,
    continuousMode = false, readingDuration = 5, beepEnabled = true, sleepDuration = 600,
    consecutiveLoopRereadDelay = rereadDelay
).comeInRange()

/** MainActivity started by the host with [reader] saved (and named, unless [name] is null), run until connected. */
fun connectedMain(reader: GarlezoReader, name: String? = "Bergerie"): AndroidHost {
    PreferenceManager.getInstance(app).saveGarlezoMacAddress(reader.address)
    name?.let { PreferenceManager.getInstance(app).saveGarlezoName(reader.address, it) }
    return AndroidHost().apply {
        launch(MainActivity::class.java)
        run(1000)
    }
}

fun latestDialog(): Dialog = ShadowDialog.getLatestDialog()

fun dialogTexts() = texts(latestDialog().window!!.decorView)

fun AlertDialog.click(which: Int) {
    getButton(which).performClick()
    idle()
}

fun latestToast(): String? = ShadowToast.getTextOfLatestToast()

/** The views of [type] under [root], in layout order. */
fun <T : View> viewsIn(root: View, type: Class<T>): List<T> = when {
    type.isInstance(root) -> listOf(type.cast(root)!!)
    root is ViewGroup -> (0 until root.childCount).flatMap { viewsIn(root.getChildAt(it), type) }
    else -> emptyList()
}

fun Dialog.editTexts() = viewsIn(window!!.decorView, EditText::class.java)

/** The text field of a dialog built around one EditText. */
fun editTextIn(dialog: Dialog) = dialog.editTexts().single()
