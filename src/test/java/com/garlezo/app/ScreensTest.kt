/*
 * Checks the screens' layouts and French default texts under Robolectric, without a reader in
 * range. One test inflates every view binding so a layout that lacks a view its binding requires
 * fails here. Another switches the device selection screen to English through its language dialog.
 * The last fills a list through ListManager and checks the list detail screen, its chip row and
 * its two dialogs. Robolectric's latest dialog gives the texts checked after each click.
 */
package com.garlezo.app

import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.widget.ListView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.view.ContextThemeWrapper
import androidx.recyclerview.widget.RecyclerView
import com.garlezo.app.databinding.ActivityDeviceSelectionBinding
import com.garlezo.app.databinding.ActivityListBinding
import com.garlezo.app.databinding.ActivityListDetailBinding
import com.garlezo.app.databinding.ActivityMainBinding
import com.garlezo.app.databinding.DialogChipDetailBinding
import com.garlezo.app.databinding.DialogManualChipEntryBinding
import com.garlezo.app.databinding.DialogSettingsBinding
import com.garlezo.app.databinding.ItemChipListBinding
import com.garlezo.app.databinding.ItemDeviceBinding
import com.garlezo.app.databinding.ItemScannedChipBinding
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class ScreensTest {

    @Before
    fun start() {
        restartApp()
        bluetoothReady()
    }

    /**
     * Each failure message names the missing text and lists every text found, so a wrong string is
     * easy to spot.
     */
    private fun assertShows(texts: List<String>, vararg expected: String) =
        expected.forEach { assertTrue("'$it' in $texts", it in texts) }

    @Test
    fun everyLayoutHasTheViewsOfItsCommittedBinding() {
        // The app theme is applied so that themed attributes in the layouts resolve. A binding's
        // inflate throws if a required view id is missing, so this test needs no assertions.
        val inflater = LayoutInflater.from(ContextThemeWrapper(app, R.style.Theme_Garlezo))
        ActivityMainBinding.inflate(inflater)
        ActivityDeviceSelectionBinding.inflate(inflater)
        ActivityListBinding.inflate(inflater)
        ActivityListDetailBinding.inflate(inflater)
        ItemDeviceBinding.inflate(inflater)
        ItemChipListBinding.inflate(inflater)
        ItemScannedChipBinding.inflate(inflater)
        DialogSettingsBinding.inflate(inflater)
        DialogChipDetailBinding.inflate(inflater)
        DialogManualChipEntryBinding.inflate(inflater)
    }

    @Test
    fun mainScreenWaitsForTheSavedReaderInFrench() {
        // Only a saved MAC address and no reader in range, so the screen stays disconnected and
        // waits.
        PreferenceManager.getInstance(app).saveGarlezoMacAddress("AA:BB:CC:DD:EE:01")
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertShows(texts(activity), "Garlezo", "Déconnecté", "Allumez le lecteur…", "Oublier le lecteur", "Listes", "Réglages")
    }

    @Test
    fun deviceSelectionTurnsEnglishFromItsLanguageButton() {
        val controller = Robolectric.buildActivity(DeviceSelectionActivity::class.java).setup()
        assertShows(texts(controller.get()), "Choisir un lecteur", "Aucun lecteur trouvé", "Rechercher", "Langue")

        controller.get().findViewById<View>(R.id.buttonLanguage).performClick()
        val choices = (ShadowDialog.getLatestDialog() as AlertDialog).listView
        // Item 1 of the language list is English; idle lets the screen's recreation run before the
        // texts are read.
        choices.performItemClick(choices, 1, 1)
        idle()
        assertEquals("en", PreferenceManager.getInstance(app).getSavedLanguage())
        assertShows(texts(controller.get()), "Choose a reader", "No reader found", "Search", "Language")
    }

    @Test
    fun listScreensAndTheLoopDialogsShowTheirTexts() {
        assertShows(texts(Robolectric.buildActivity(ListActivity::class.java).setup().get()), "Mes listes", "Aucune liste", "Nouvelle liste")

        val list = ListManager.getInstance(app).createList("Agneaux", targetCount = 4)
        ListManager.getInstance(app).addManualChipToList(list.id, "250112345600042")
        val intent = Intent(app, ListDetailActivity::class.java).putExtra("list_id", list.id)
        val detail = Robolectric.buildActivity(ListDetailActivity::class.java, intent).setup().get()
        // One manual chip against a target of 4 gives "1 / 4" for the only quay, 0 scanned and 1
        // manual.
        assertShows(texts(detail), "Agneaux", "Quai 1 : 1 / 4", "0 scannées · 1 manuelles", "Exporter", "Ajouter")

        val rows = detail.findViewById<RecyclerView>(R.id.recyclerViewChips)
        // A layout pass creates the rows so that the first chip row can be clicked.
        rows.measure(0, 0); rows.layout(0, 0, 1000, 2000)
        rows.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        // The detail dialog shows the chip id and its parts, and marks the chip as entered by
        // hand.
        assertShows(dialogTexts(), "Détail de la boucle", "250112345600042", "Saisie manuelle", "250", "123456", "00042")

        detail.findViewById<View>(R.id.buttonAddManualHeader).performClick()
        assertShows(dialogTexts(), "Saisir une boucle", "Code complet", "Ajouter")
    }
}
