/*
 * The start command (not one of the tests): Robolectric plays the Android host and launches
 * MainActivity, the app's launcher activity, with Bluetooth on, the BLE permissions granted and the
 * reader stand-in in range, then lets the app's own flow run for a few simulated seconds. It prints
 * each screen reached with its visible texts and writes a PNG of the last one.
 *
 *   mvn -B test -Dtest=GarlezoStart                             no saved reader
 *   mvn -B test -Dtest=GarlezoStart -Dgarlezo.savedReader=true  the reader saved by an earlier use
 */
package com.garlezo.stubs

import android.Manifest
import android.bluetooth.BluetoothManager
import com.garlezo.app.MainActivity
import com.garlezo.app.PreferenceManager
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class GarlezoStart {

    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
        shadowOf(app.getSystemService(BluetoothManager::class.java).adapter).setEnabled(true)
        val reader = GarlezoReader(
            address = "C4:DE:E2:10:20:30", name = "Garlezo 0042", firmwareVersion = "2.3.1", batteryLevel = 82,
            continuousMode = false, readingDuration = 5, beepEnabled = true, sleepDuration = 600,
            consecutiveLoopRereadDelay = 3
        ).comeInRange()
        if (System.getProperty("garlezo.savedReader").toBoolean()) {
            PreferenceManager.getInstance(app).saveGarlezoMacAddress(reader.address)
        }

        val host = AndroidHost()
        host.launch(MainActivity::class.java)
        var shown = ""
        for (tenth in 0..50) {
            if (tenth > 0) host.run(100)
            val screen = host.screen()
            if (screen != shown) println("[%5.1f s] %s".format(java.util.Locale.ROOT, tenth / 10.0, screen))
            shown = screen
        }
        val png = File(System.getProperty("garlezo.shot", "target/start.png")).absoluteFile
        host.screenshot(png)
        println("Last screen drawn to $png")
    }
}
