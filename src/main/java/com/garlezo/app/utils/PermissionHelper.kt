package com.garlezo.app.utils

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.content.ContextCompat

/**
 * The runtime permissions that BLE scanning and connecting need: BLUETOOTH_SCAN and
 * BLUETOOTH_CONNECT from Android 12, fine location before it.
 */
object PermissionHelper {

    private fun blePermissions(): List<String> =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            listOf(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
        } else {
            listOf(Manifest.permission.ACCESS_FINE_LOCATION)
        }

    private fun isGranted(context: Context, permission: String): Boolean =
        ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED

    /** The BLE permissions not granted yet, empty when all are. */
    fun missingBlePermissions(context: Context): List<String> =
        blePermissions().filterNot { isGranted(context, it) }

    /** Whether the app may connect (and ask for Bluetooth to be turned on). */
    fun canConnectBle(context: Context): Boolean =
        Build.VERSION.SDK_INT < Build.VERSION_CODES.S || isGranted(context, Manifest.permission.BLUETOOTH_CONNECT)
}
