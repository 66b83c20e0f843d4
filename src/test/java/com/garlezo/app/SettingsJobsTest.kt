package com.garlezo.app

import android.view.View
import android.widget.EditText
import android.widget.Switch
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.garlezo.stubs.AndroidHost
import com.garlezo.stubs.GarlezoReader
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SettingsJobsTest {

    private lateinit var reader: GarlezoReader
    private lateinit var host: AndroidHost

    @Before
    fun start() {
        restartApp()
        bluetoothReady()
    }

    /**
     * A null delay gives a reader without the consecutive reread characteristic.
     */
    private fun connect(rereadDelay: Int? = 3) {
        reader = readerInRange(rereadDelay)
        host = connectedMain(reader)
    }

    private fun openSettingsMenu(): AlertDialog {
        host.current.findViewById<View>(R.id.buttonSettings).performClick()
        return latestDialog() as AlertDialog
    }

    /**
     * Clicks a list item at the given position, using the position as the item id as well.
     */
    private fun AlertDialog.choose(item: Int) = listView.performItemClick(listView, item, item.toLong())

    /** The device settings dialog, once its reads have reported. */
    private fun openDeviceSettings(): AlertDialog {
        openSettingsMenu().choose(1)
        val dialog = latestDialog() as AlertDialog
        // 2000 ms of host time lets all the characteristic reads answer before the dialog is used.
        host.run(2000)
        return dialog
    }

    private fun AlertDialog.field(id: Int) = findViewById<EditText>(id)!!
    private fun AlertDialog.press(id: Int) {
        findViewById<View>(id)!!.performClick()
        // Every press is followed by 1000 ms of host time so the writes it starts can finish.
        host.run(1000)
    }

    @Test
    fun settingsMenuOffersLanguageDeviceSettingsAndMqtt() {
        connect()
        val menu = openSettingsMenu()
        assertEquals(listOf("Langue", "Réglages du lecteur", "MQTT"), (0 until 3).map { menu.listView.adapter.getItem(it).toString() })
    }

    @Test
    fun choosingALanguageRecreatesTheScreenInIt() {
        connect()
        openSettingsMenu().choose(0)
        idle()
        (latestDialog() as AlertDialog).choose(2)
        host.run(1000)
        assertEquals("es", PreferenceManager.getInstance(app).getSavedLanguage())
        assertTrue(texts(host.current).containsAll(listOf("Conectado a", "Listas", "Ajustes")))
    }

    @Test
    fun deviceSettingsShowTheReaderValuesAndWriteEveryChangeBack() {
        connect()
        openSettingsMenu().choose(1)
        val dialog = latestDialog() as AlertDialog
        // The loading view shows until the reads finish, and the content replaces it afterwards.
        assertEquals(View.VISIBLE, dialog.findViewById<View>(R.id.loadingLayout)!!.visibility)
        assertEquals(View.GONE, dialog.findViewById<View>(R.id.contentLayout)!!.visibility)
        host.run(2000)
        assertEquals(View.VISIBLE, dialog.findViewById<View>(R.id.contentLayout)!!.visibility)
        assertEquals("5", dialog.field(R.id.editTextDuration).text.toString())
        assertEquals("600", dialog.field(R.id.editTextSleepDuration).text.toString())
        assertTrue(dialog.findViewById<Switch>(R.id.switchBeepEnabled)!!.isChecked)
        // In the reader's non-continuous mode the reread option is hidden.
        assertEquals(View.GONE, dialog.findViewById<View>(R.id.layoutConsecutiveLoopReread)!!.visibility)
        assertEquals("Version 1.6", dialog.findViewById<TextView>(R.id.textViewAppVersionValue)!!.text.toString())

        // Turning continuous mode on hides the duration and shows the reread value the reader
        // reported, 3.
        dialog.press(R.id.switchReadingMode)
        assertEquals(View.GONE, dialog.findViewById<View>(R.id.layoutDuration)!!.visibility)
        assertEquals(View.VISIBLE, dialog.findViewById<View>(R.id.layoutConsecutiveLoopRereadValue)!!.visibility)
        assertEquals("3", dialog.field(R.id.editTextConsecutiveLoopRereadValue).text.toString())
        dialog.field(R.id.editTextConsecutiveLoopRereadValue).setText("7")
        dialog.field(R.id.editTextSleepDuration).setText("900")
        dialog.findViewById<Switch>(R.id.switchBeepEnabled)!!.isChecked = false
        dialog.field(R.id.editTextDefaultCountryCode).setText("250")
        dialog.press(R.id.buttonSave)

        // Every edited value is written to the reader, and the country code goes to the
        // preferences instead.
        assertTrue(reader.continuousMode)
        assertEquals(900, reader.sleepDuration)
        assertFalse(reader.beepEnabled)
        assertEquals(7, reader.consecutiveLoopRereadDelay)
        assertEquals("250", PreferenceManager.getInstance(app).getManualCountryCode())
        assertFalse(dialog.isShowing)
        assertEquals("Réglages appliqués", latestToast())
    }

    @Test
    fun saveRefusesValuesOutOfRangeAndWritesNothing() {
        connect()
        val dialog = openDeviceSettings()
        // 45 is below the 60 s minimum sleep duration.
        dialog.field(R.id.editTextSleepDuration).setText("45")
        dialog.press(R.id.buttonSave)
        assertEquals("La durée de veille doit être entre 60 et 3600 s", latestToast())

        dialog.field(R.id.editTextSleepDuration).setText("600")
        // 3601 is one above the 3600 s maximum reading duration.
        dialog.field(R.id.editTextDuration).setText("3601")
        dialog.press(R.id.buttonSave)
        assertEquals("La durée de lecture doit être entre 1 et 3600 s", latestToast())

        dialog.field(R.id.editTextDuration).setText("30")
        // The default indicator must have exactly 6 digits; this one is refused with an error on
        // the field itself.
        dialog.field(R.id.editTextDefaultIndicator).setText("12")
        dialog.press(R.id.buttonSave)
        assertEquals("6 chiffres attendus", dialog.field(R.id.editTextDefaultIndicator).error.toString())

        dialog.press(R.id.switchReadingMode)
        dialog.field(R.id.editTextDefaultIndicator).setText("")
        val reread = dialog.field(R.id.editTextConsecutiveLoopRereadValue)
        reread.setText("25")
        // Appending a third digit leaves "25" unchanged, so the field's input limits block "256".
        reread.text.append("6")
        assertEquals("25", reread.text.toString())
        reread.setText("")
        dialog.press(R.id.buttonSave)
        // An empty reread delay is refused too, and none of the failed saves above reached the
        // reader.
        assertEquals("Délai de relecture invalide", latestToast())
        assertTrue(dialog.isShowing)
        assertEquals(5, reader.readingDuration)
        assertEquals(600, reader.sleepDuration)
        assertFalse(reader.continuousMode)
    }

    @Test
    fun failedReadsAreRetriedAndAFailedWriteStillClosesTheDialog() {
        connect()
        // Beep fails twice and then reads, showing that reads are retried. Sleep duration fails
        // three times, so the field falls back to 3600 and a toast names the failure.
        reader.fail(BleManager.BEEP_UUID, 133, times = 2)
        reader.fail(BleManager.SLEEP_DURATION_UUID, 133, times = 3)
        val dialog = openDeviceSettings()
        assertTrue(dialog.findViewById<Switch>(R.id.switchBeepEnabled)!!.isChecked)
        assertEquals("3600", dialog.field(R.id.editTextSleepDuration).text.toString())
        assertEquals("Impossible de lire la durée de veille", latestToast())

        // One failed write is reported in a toast, yet the dialog still closes and the reader
        // keeps its old value.
        reader.fail(BleManager.SLEEP_DURATION_UUID, 133)
        dialog.press(R.id.buttonSave)
        assertEquals("Impossible d'appliquer la durée de veille", latestToast())
        assertFalse(dialog.isShowing)
        assertEquals(600, reader.sleepDuration)
    }

    @Test
    fun withoutTheRereadCharacteristicTheOptionIsSimulatedAndNotWritten() {
        connect(rereadDelay = null)
        val dialog = openDeviceSettings()
        // Without the characteristic, the label marks the option as simulated, and saving writes
        // only the reading mode.
        assertEquals(
            "Relecture d'une même boucle (simulé)",
            dialog.findViewById<TextView>(R.id.textViewConsecutiveLoopRereadLabel)!!.text.toString()
        )
        dialog.press(R.id.switchReadingMode)
        dialog.findViewById<Switch>(R.id.switchConsecutiveLoopReread)!!.isChecked = true
        dialog.press(R.id.buttonSave)
        assertTrue(reader.continuousMode)
        assertFalse(dialog.isShowing)
        assertEquals("Réglages appliqués", latestToast())
    }

    @Test
    fun renamingTheReaderRefusesAnEmptyNameAndRefreshesBothLabels() {
        connect()
        val dialog = openDeviceSettings()
        // The name saved by connectedMain is shown, not the name the reader advertises.
        assertEquals("Bergerie", dialog.findViewById<TextView>(R.id.textViewDeviceNameValue)!!.text.toString())

        dialog.press(R.id.buttonRenameDevice)
        val rename = latestDialog() as AlertDialog
        // A name of blanks is refused with a toast.
        editTextIn(rename).setText("   ")
        rename.click(AlertDialog.BUTTON_POSITIVE)
        assertEquals("Le nom ne peut pas être vide", latestToast())

        dialog.press(R.id.buttonRenameDevice)
        val second = latestDialog() as AlertDialog
        editTextIn(second).setText("Troupeau")
        second.click(AlertDialog.BUTTON_POSITIVE)
        // The new name is stored under the reader's address and shown in both the dialog and the
        // main screen.
        assertEquals("Troupeau", PreferenceManager.getInstance(app).getGarlezoName(READER_ADDRESS))
        assertEquals("Troupeau", dialog.findViewById<TextView>(R.id.textViewDeviceNameValue)!!.text.toString())
        assertEquals("Troupeau", host.current.findViewById<TextView>(R.id.textViewConnectedDevice).text.toString())
    }
}
