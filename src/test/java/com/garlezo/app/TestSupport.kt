package com.garlezo.app

import android.Manifest
import android.app.Activity
import android.app.Application
import android.bluetooth.BluetoothManager
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

val app: Application get() = RuntimeEnvironment.getApplication()

/**
 * The app's managers are process-wide singletons; Robolectric gives every test a new application,
 * so each test starts them afresh (and a "restart" of the app is a fresh start too).
 */
fun restartApp() {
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

fun advance(millis: Long) = ShadowLooper.idleMainLooper(millis, java.util.concurrent.TimeUnit.MILLISECONDS)

fun idle() = ShadowLooper.idleMainLooper()

/** The visible texts under [root]. */
fun texts(root: View): List<String> = when {
    root.visibility != View.VISIBLE -> emptyList()
    root is ViewGroup -> (0 until root.childCount).flatMap { texts(root.getChildAt(it)) }
    root is TextView -> listOf(root.text.toString())
    else -> emptyList()
}

fun texts(activity: Activity) = texts(activity.window.decorView)
