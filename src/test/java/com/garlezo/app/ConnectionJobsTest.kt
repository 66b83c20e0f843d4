/*
 * Drives the reader connection flow end to end under Robolectric: startup permission and
 * Bluetooth-enable requests, choosing a reader on DeviceSelectionActivity, and the connected
 * MainActivity with its battery, firmware, naming prompt, scanner button, sleep, disconnection and
 * error toasts. Each test begins through start(), then acts on a simulated reader returned by
 * readerInRange() and on an AndroidHost whose current activity changes as screens open and close.
 * Most connected-screen tests get their starting point from connectedMain. Asynchronous steps only
 * finish when host.run advances the clock, so nearly every assertion about a later state comes
 * after a run of a chosen length. Expected strings are French, except in the startup test, which
 * saves the language "es".
 */
package com.garlezo.app

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.os.Build
import android.view.View
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.garlezo.stubs.AndroidHost
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class ConnectionJobsTest {

    /**
     * Runs before every test; the startup test makes the same two calls in the same order when it
     * needs a fresh start partway through.
     */
    @Before
    fun start() {
        restartApp()
        bluetoothReady()
    }

    /**
     * These helpers look views up in host.current at call time, so after a run they read whichever
     * activity is then in front.
     */
    private fun AndroidHost.view(id: Int): View = current.findViewById(id)
    private fun AndroidHost.text(id: Int) = (view(id) as TextView).text.toString()
    /**
     * Gives the resource id that the view's background drawable was created from, so the tests can
     * compare it directly with R.drawable ids.
     */
    private fun AndroidHost.background(id: Int) = shadowOf(view(id).background).createdFromResId

    @Test
    fun startUpAsksForPermissionsAndBluetoothThenFollowsTheSavedReader() {
        // With both Android 12 Bluetooth permissions denied, setup() runs the whole lifecycle, so
        // the permission request is already recorded when the assertion reads it, in the order
        // SCAN then CONNECT.
        shadowOf(app).denyPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
        val asking = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertEquals(
            listOf(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT),
            shadowOf(asking).lastRequestedPermission.requestedPermissions.toList()
        )

        // Second phase: permissions are ready again but the adapter is off, so the activity must
        // ask the user to enable Bluetooth.
        bluetoothReady()
        shadowOf(app.getSystemService(BluetoothManager::class.java).adapter).setEnabled(false)
        val off = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // generateSequence keeps taking started-for-result activities until none is left, so
        // ACTION_REQUEST_ENABLE is found even if other requests were started before it.
        val started = generateSequence { shadowOf(off).nextStartedActivityForResult }.map { it.intent.action }.toList()
        assertTrue(started.toString(), BluetoothAdapter.ACTION_REQUEST_ENABLE in started)

        // Third phase: a fresh app with a saved language of Spanish and a saved reader address,
        // which the activity should connect to without showing the selection screen.
        restartApp()
        bluetoothReady()
        val reader = readerInRange()
        PreferenceManager.getInstance(app).saveLanguage("es")
        PreferenceManager.getInstance(app).saveGarlezoMacAddress(reader.address)
        val host = AndroidHost().apply { launch(MainActivity::class.java) }
        // Checked right after launch and before any run, while the loading message is still shown.
        assertTrue(host.screen(), "Encienda el lector…" in texts(host.current))
        host.run(1000)
        assertEquals("Conectado a", host.text(R.id.textViewConnectionStatus))
    }

    @Test
    fun withoutASavedReaderTheUserPicksOneOnTheDeviceSelectionScreen() = pickTheFoundReader()

    @Test
    fun beforeAndroid12TheFoundReaderIsNamedAndPickedWithLocationAlone() {
        val sdk = Build.VERSION.SDK_INT
        // SDK_INT is forced to R (API 30) by reflection, and the finally block restores it so
        // later tests in the same JVM see the real value even if an assertion fails.
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", Build.VERSION_CODES.R)
        try {
            // Only fine location is granted, so picking the reader must work without the Android
            // 12 Bluetooth permissions.
            shadowOf(app).denyPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
            shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
            pickTheFoundReader()
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", sdk)
        }
    }

    /** Device selection from the start without a saved reader: search, pick the reader, connected screen. */
    private fun pickTheFoundReader() {
        val reader = readerInRange()
        // With no saved reader, two seconds are enough for MainActivity to hand over to device
        // selection.
        val host = AndroidHost().apply { launch(MainActivity::class.java); run(2000) }
        assertTrue(host.current is DeviceSelectionActivity)

        host.view(R.id.buttonRefresh).performClick()
        host.run(100)
        assertEquals(View.VISIBLE, host.view(R.id.layoutScanning).visibility)
        val devices = host.view(R.id.recyclerViewDevices) as RecyclerView
        // The RecyclerView must be measured and laid out before it creates view holders; without
        // this, the text search and findViewHolderForAdapterPosition would find nothing.
        devices.measure(0, 0); devices.layout(0, 0, 1000, 2000)
        assertEquals(1, devices.adapter!!.itemCount)
        assertTrue(texts(devices).containsAll(listOf("Garlezo 0042", READER_ADDRESS)))
        // After three more seconds the scan is over and its progress layout is hidden.
        host.run(3000)
        assertEquals(View.GONE, host.view(R.id.layoutScanning).visibility)

        // Tapping the only row must save its address, return to MainActivity and connect, after
        // which the screen shows the battery (82) and firmware (2.3.1) that the reader reports.
        devices.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        host.run(1500)
        assertTrue(host.current is MainActivity)
        assertEquals(READER_ADDRESS, PreferenceManager.getInstance(app).getSavedGarlezoMacAddress())
        assertTrue(reader.isConnected)
        assertEquals("82", host.text(R.id.textViewBatteryLevel))
        assertEquals("2.3.1", host.text(R.id.textViewFirmwareVersion))
        reader.readLoop("250112345600042")
        host.run(100)
        assertEquals("250112345600042", host.text(R.id.textViewLastData))
    }

    @Test
    fun connectedScreenShowsTheReaderAndAsksForAUniqueName() {
        // Another address already holds the name "Bergerie", so the later entry " bergerie ",
        // padded and lower-cased, has to be refused as taken.
        PreferenceManager.getInstance(app).saveGarlezoName("00:11:22:33:44:55", "Bergerie")
        val reader = readerInRange()
        // With name = null the reader has no saved name, and the naming prompt opens on the
        // connected screen.
        val host = connectedMain(reader, name = null)
        assertEquals(READER_ADDRESS, host.text(R.id.textViewConnectedDevice))
        assertEquals("82", host.text(R.id.textViewBatteryLevel))
        assertEquals("2.3.1", host.text(R.id.textViewFirmwareVersion))
        // A battery drop to 15 must update both the number and the colour, which switches to
        // R.color.battery_low.
        reader.batteryChanged(15)
        host.run(100)
        val battery = host.view(R.id.textViewBatteryLevel) as TextView
        assertEquals("15", battery.text.toString())
        assertEquals(ContextCompat.getColor(app, R.color.battery_low), battery.currentTextColor)

        val prompt = latestDialog() as AlertDialog
        assertTrue("Nommer le lecteur" in dialogTexts())
        editTextIn(prompt).setText(" bergerie ")
        prompt.click(AlertDialog.BUTTON_POSITIVE)
        assertEquals("Ce nom est déjà pris par un autre lecteur", latestToast())
        assertNull(PreferenceManager.getInstance(app).getGarlezoName(READER_ADDRESS))
    }

    @Test
    fun scannerButtonDrivesTheReadingStateAndFollowsTheReader() {
        val reader = readerInRange()
        val host = connectedMain(reader)
        // The loading drawable appears at once on click, before any run; only after the write
        // completes does it become the "on" drawable.
        host.view(R.id.buttonScanner).performClick()
        assertEquals(R.drawable.scanner_button_modern_loading, host.background(R.id.buttonScanner))
        host.run(1000)
        assertTrue(reader.readingState)
        assertEquals(R.drawable.scanner_button_modern_on, host.background(R.id.buttonScanner))

        // A press on the reader's own button, with no tap in the app, must still switch the screen
        // to "off".
        reader.pressReadingButton(false)
        host.run(1000)
        assertEquals(R.drawable.scanner_button_modern_off, host.background(R.id.buttonScanner))

        // The next write to the reading-state characteristic fails with status 133, so the click
        // must leave the reader off, show a toast and keep the "off" drawable.
        reader.fail(BleManager.READING_STATE_UUID, 133)
        host.view(R.id.buttonScanner).performClick()
        host.run(1000)
        assertFalse(reader.readingState)
        assertEquals("Impossible de changer l'état de lecture", latestToast())
        assertEquals(R.drawable.scanner_button_modern_off, host.background(R.id.buttonScanner))
    }

    @Test
    fun aSleepingReaderIsWokenByTheScannerButtonThenStartsReading() {
        val reader = readerInRange()
        val host = connectedMain(reader)
        // A sleeping reader changes the status text and button description and disables settings,
        // without showing any toast.
        reader.goToSleep()
        host.run(500)
        assertEquals("Lecteur en veille", host.text(R.id.textViewConnectionStatus))
        assertEquals("Réveiller le lecteur pour scanner", host.view(R.id.buttonScanner).contentDescription)
        assertFalse(host.view(R.id.buttonSettings).isEnabled)
        assertEquals(0, ShadowToast.shownToastCount())

        // The wake message is set synchronously on click; three seconds later the reader is awake
        // and has also started reading.
        host.view(R.id.buttonScanner).performClick()
        assertEquals("Réveil du lecteur…", host.text(R.id.textViewLoadingMessage))
        host.run(3000)
        assertFalse(reader.asleep)
        assertTrue(reader.readingState)
        assertEquals(R.drawable.scanner_button_modern_on, host.background(R.id.buttonScanner))
    }

    @Test
    fun aLoopReadShowsOnTheMainScreenAndIsKeptAsTheLastOne() {
        val reader = readerInRange()
        val host = connectedMain(reader)
        reader.readLoop("250112345600042")
        host.run(100)
        assertEquals("250112345600042", host.text(R.id.textViewLastData))
        // The read is also stored as the last scanned chip, which lets a list screen add it later.
        assertEquals("250112345600042", PreferenceManager.getInstance(app).getLastScannedChip())
    }

    @Test
    fun tappingTheConnectedRowDisconnectsAndForgetsTheReader() {
        val reader = readerInRange()
        val host = connectedMain(reader)
        (host.view(R.id.layoutConnectedInfo) as LinearLayout).getChildAt(0).performClick()
        val dialog = latestDialog() as AlertDialog
        assertTrue("Se déconnecter de ce lecteur et l'oublier ?" in dialogTexts())
        dialog.click(AlertDialog.BUTTON_POSITIVE)
        host.run(500)
        assertTrue(host.current is DeviceSelectionActivity)
        assertFalse(reader.isConnected)
        assertFalse(PreferenceManager.getInstance(app).hasSavedGarlezo())
    }

    @Test
    fun theForgetButtonOfTheLoadingScreenLeavesForDeviceSelection() {
        // The address is saved but readerInRange() is not called here, so the connection never
        // completes and the loading layout is still shown after a second.
        PreferenceManager.getInstance(app).saveGarlezoMacAddress(READER_ADDRESS)
        val host = AndroidHost().apply { launch(MainActivity::class.java); run(1000) }
        val main = host.current
        assertEquals(View.VISIBLE, host.view(R.id.layoutLoading).visibility)
        host.view(R.id.buttonForgetGarlezo).performClick()
        host.run(500)
        assertTrue(main.isFinishing)
        assertTrue(host.current is DeviceSelectionActivity)
        assertFalse(PreferenceManager.getInstance(app).hasSavedGarlezo())
    }

    @Test
    fun aLostConnectionResetsBatteryAndFirmwareAndReconnects() {
        val reader = readerInRange()
        val host = connectedMain(reader)
        // When the connection is lost, battery and firmware fall back to "--" and the loading
        // message returns; six seconds after the reader comes back, the battery reads 82 again.
        reader.goOutOfRange()
        host.run(500)
        assertEquals("--", host.text(R.id.textViewBatteryLevel))
        assertEquals("--", host.text(R.id.textViewFirmwareVersion))
        assertEquals("Allumez le lecteur…", host.text(R.id.textViewLoadingMessage))
        reader.comeInRange()
        host.run(6000)
        assertEquals("82", host.text(R.id.textViewBatteryLevel))
    }

    @Test
    fun onlyBleErrorsRaiseAToastAndGattStatuses8And19AreHidden() {
        val host = connectedMain(readerInRange())
        val main = host.current as MainActivity
        // None of these three messages may raise a toast: one is a scan failure, and the other two
        // carry statuses 19 and 8, one in lower case with a trailing space.
        listOf("Scan failed 3", "BLE write failed 19", "ble connection error 8 ").forEach { main.onError(it) }
        host.run(100)
        assertEquals(0, ShadowToast.shownToastCount())
        // Each message is followed by its own run, so latestToast is that message's toast, which
        // shows the text unchanged.
        listOf("BLE connection error 133", "BLE service discovery failed").forEach {
            main.onError(it)
            host.run(100)
            assertEquals(it, latestToast())
        }
    }
}
