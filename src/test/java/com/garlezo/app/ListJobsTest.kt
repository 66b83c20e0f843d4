/*
 * Covers the chip-list screens under Robolectric: the lists overview, list creation, the detail
 * screen with its header, rows and dialogs, reading loops into a list, manual entry, CSV export
 * and persistence across a restart. Before each test a reader is connected and MainActivity is in
 * front. Lists are made either through the UI with createList, which leaves the detail screen
 * open, or directly through ListManager and then opened with openList. The view, text and click
 * helpers always act on host.current, and click advances the clock by 100 ms by default so that
 * dialogs and toasts exist before the next assertion. Results are read back both from visible
 * texts and from ListManager.
 */
package com.garlezo.app

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.media.ToneGenerator
import android.net.Uri
import android.os.Vibrator
import android.view.View
import android.widget.RadioButton
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.garlezo.stubs.AndroidHost
import com.garlezo.stubs.GarlezoReader
import com.garlezo.app.utils.DateUtils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToneGenerator
import java.io.ByteArrayOutputStream

@RunWith(RobolectricTestRunner::class)
class ListJobsTest {

    private lateinit var reader: GarlezoReader
    private lateinit var host: AndroidHost
    /**
     * A getter rather than a stored value, so each use calls ListManager.getInstance again.
     */
    private val lists get() = ListManager.getInstance(app)

    @Before
    fun start() {
        restartApp()
        bluetoothReady()
        reader = readerInRange()
        host = connectedMain(reader)
    }

    /**
     * Builds a 15-digit loop code from a fixed 9-digit prefix and n padded to six digits: code(42)
     * = "250112345" + "000042". The detail dialog later splits code(1) into 250, 1, 123450 and
     * 00001.
     */
    private fun code(n: Int) = "250112345" + n.toString().padStart(6, '0')

    private fun view(id: Int): View = host.current.findViewById(id)
    private fun text(id: Int) = (view(id) as TextView).text.toString()
    private fun click(id: Int, millis: Long = 100) {
        view(id).performClick()
        host.run(millis)
    }

    private fun openLists() = click(R.id.buttonLists)

    /**
     * Taps an item of a list-style dialog, using the position as the id as well, then runs so the
     * next dialog or screen can open.
     */
    private fun AlertDialog.choose(item: Int) {
        listView.performItemClick(listView, item, item.toLong())
        host.run(100)
    }

    private fun dialog() = latestDialog() as AlertDialog
    private fun AlertDialog.fields() = editTexts()

    /** Creates a list through the lists screen and returns it (the detail screen is then in front). */
    private fun createList(name: String, target: Int? = null, quays: Int = 1): ChipList {
        click(R.id.buttonCreateList)
        dialog().choose(if (target == null) 0 else 1)
        val create = dialog()
        val (nameField, targetField) = create.fields()
        nameField.setText(name)
        if (target != null) {
            targetField.setText(target.toString())
            radio(create, if (quays == 2) "2 quais" else "1 quai").isChecked = true
        }
        create.click(AlertDialog.BUTTON_POSITIVE)
        host.run(100)
        // The new list is found through the "list_id" extra of the activity now in front, so this
        // only works once the detail screen has opened.
        return lists.getList((host.current as Activity).intent.getStringExtra("list_id")!!)!!
    }

    /**
     * Takes the first RadioButton in the dialog whose label matches exactly, and throws if there
     * is none.
     */
    private fun radio(dialog: AlertDialog, label: String) =
        viewsIn(dialog.window!!.decorView, RadioButton::class.java).first { it.text == label }

    /** The lists screen's rows, laid out. */
    private fun listRows(): RecyclerView = (view(R.id.recyclerViewLists) as RecyclerView).apply {
        // Laid out so that row view holders exist for taps and for text searches.
        measure(0, 0); layout(0, 0, 1080, 2000)
    }

    /** Opens the first list of the lists screen, as a tap on its row does. */
    private fun openList() {
        // Goes to the lists screen only when starting from the main screen, then taps position 0,
        // which is the newest list.
        if (host.current is MainActivity) openLists()
        listRows().findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        host.run(100)
    }

    private fun rows(): RecyclerView = (view(R.id.recyclerViewChips) as RecyclerView).apply {
        // The width is fixed at 1080 and the height may reach 20000, and layout then uses the
        // measured height, so every chip row gets a view holder and not only those that fit on one
        // screen.
        measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.AT_MOST))
        layout(0, 0, 1080, measuredHeight)
    }

    private fun clickRow(position: Int) {
        rows().findViewHolderForAdapterPosition(position)!!.itemView.performClick()
        host.run(100)
    }

    private fun read(code: String) {
        reader.readLoop(code)
        // One second is enough for the read to be handled, including any toast, tone or dialog it
        // causes.
        host.run(1000)
    }

    @Test
    fun listsScreenShowsTheListsNewestFirst() {
        openLists()
        assertTrue(texts(host.current).contains("Aucune liste"))
        // Closes the empty lists screen so the next openLists starts from MainActivity again.
        host.current.finish()
        host.run(100)

        val old = lists.createList("Brebis")
        lists.addChipToList(old.id, code(1))
        val target = lists.createList("Agneaux", targetCount = 2, quayCount = 2)
        lists.markListTransferred(target.id)
        // The older list's lastModified is moved a minute into the future, so newest-first
        // ordering has to put "Brebis" before the list created after it.
        old.lastModified = java.util.Date(System.currentTimeMillis() + 60_000)
        openLists()
        val shown = texts(view(R.id.recyclerViewLists))
        assertEquals(listOf("Brebis", "Libre", "1 boucles"), shown.take(3))
        assertTrue(shown.containsAll(listOf("Agneaux", "Objectif · 2 quai(s)", "Q1 0 / 2 · Q2 0 / 2", "Dernière liste envoyée")))
        click(R.id.buttonBack)
        assertTrue(host.current is MainActivity)
    }

    @Test
    fun aTargetListIsCreatedWithItsDefaultsRememberedAndOpened() {
        openLists()
        // A name made only of a space falls back to a date-based name, and the target (3) and quay
        // count (2) are saved as defaults for the next creation.
        val list = createList(" ", target = 3, quays = 2)
        assertTrue(host.current is ListDetailActivity)
        assertEquals(DateUtils.formatDateTimeForListName(), list.name)
        assertEquals(3, list.targetCount)
        assertEquals(2, list.quayCount)
        assertEquals(3, PreferenceManager.getInstance(app).getDefaultListTarget())
        assertEquals(2, PreferenceManager.getInstance(app).getDefaultQuayCount())
        host.current.finish()
        host.run(100)

        click(R.id.buttonCreateList)
        dialog().choose(1)
        val create = dialog()
        // The second creation dialog starts with an empty name, the remembered target "3" and "2
        // quais" already checked.
        assertEquals(listOf("", "3"), create.fields().map { it.text.toString() })
        assertTrue(radio(create, "2 quais").isChecked)
        // A target of 0 is refused with an error on the field, and the dialog stays open.
        create.fields()[1].setText("0")
        create.click(AlertDialog.BUTTON_POSITIVE)
        assertEquals("Entrez un objectif supérieur à 0", create.fields()[1].error.toString())
        // Reusing an existing name gives the new list the suffix " (1)".
        create.fields()[0].setText(list.name)
        create.fields()[1].setText("4")
        create.click(AlertDialog.BUTTON_POSITIVE)
        host.run(100)
        assertEquals(list.name + " (1)", text(R.id.textViewListName))
    }

    @Test
    fun aListIsDeletedOnlyAfterConfirmation() {
        val list = lists.createList("Brebis")
        openLists()
        listRows().findViewHolderForAdapterPosition(0)!!.itemView.findViewById<View>(R.id.buttonDeleteList).performClick()
        // Nothing is deleted until the confirmation's positive button is pressed.
        assertTrue(dialogTexts().contains("Supprimer la liste « Brebis » ?"))
        dialog().click(AlertDialog.BUTTON_POSITIVE)
        assertEquals("Liste « Brebis » supprimée", latestToast())
        assertEquals(null, lists.getList(list.id))
        assertTrue(texts(host.current).contains("Aucune liste"))
    }

    @Test
    fun theDetailHeaderShowsCountsAndProgressAndRenamesTheList() {
        // With a target of 2 on each of two quays, three chips fill quay 1 to 2/2 before quay 2
        // gets 1/2; the header counts one manual and two scanned chips, and for this list the
        // plain chip counter is hidden.
        val list = lists.createList("Lot A", targetCount = 2, quayCount = 2)
        lists.addManualChipToList(list.id, code(1))
        lists.addChipToList(list.id, code(2))
        lists.addChipToList(list.id, code(3))
        lists.markListTransferred(list.id)
        openList()
        assertTrue(texts(host.current).containsAll(listOf(
            "Lot A", "2 scannées · 1 manuelles", "Quai 1 : 2 / 2", "Quai 2 : 1 / 2", "Dernière liste envoyée"
        )))
        assertEquals(1, (view(R.id.progressBarQuay2) as android.widget.ProgressBar).progress)
        assertEquals(View.GONE, view(R.id.textViewChipCount).visibility)

        // Tapping the name opens a rename dialog with a single field, and the new name is saved to
        // ListManager.
        click(R.id.textViewListName)
        dialog().fields().single().setText("Lot B")
        dialog().click(AlertDialog.BUTTON_POSITIVE)
        assertEquals("Lot B", text(R.id.textViewListName))
        assertEquals("Lot B", lists.getList(list.id)!!.name)
    }

    @Test
    fun loopsReadByTheReaderFillTheListQuayByQuay() {
        openLists()
        val list = createList("Lot", target = 2, quays = 2)
        click(R.id.buttonScanner, 1000)
        assertTrue(reader.readingState)

        // The first accepted read shows its position, "N° 1", together with the code.
        read(code(1))
        assertEquals("N° 1 : ${code(1)}", latestToast())
        // Reading the same code again vibrates, shows the duplicate toast and sends one duplicate
        // alert to the reader; both reads beep, giving two beep tones.
        reader.readLoop(code(1))
        host.run(100)
        assertTrue(shadowOf(app.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator).isVibrating)
        host.run(1000)
        assertEquals("La boucle ${code(1)} est déjà dans la liste", latestToast())
        assertEquals(1, reader.duplicateAlerts)
        assertEquals(2, ShadowToneGenerator.getPlayedTones().count { it.type() == ToneGenerator.TONE_PROP_BEEP })

        // Two loops read within the same run: code(2) completes quay 1, code(3) is refused as too
        // fast, and the "Quai 1 complet" dialog appears with reading stopped.
        reader.readLoop(code(2))
        reader.readLoop(code(3))
        host.run(1000)
        assertEquals("Trop rapide, lisez la boucle suivante", latestToast())
        assertTrue(dialogTexts().contains("Quai 1 complet"))
        assertFalse(reader.readingState)
        dialog().click(AlertDialog.BUTTON_POSITIVE)

        // After scanning resumes, code(3) and code(4) fill quay 2, so the quay numbers are 1, 1,
        // 2, 2. The goal dialog then offers export, reading stops, and two acknowledgement tones
        // have played.
        click(R.id.buttonScanner, 1000)
        read(code(3))
        read(code(4))
        assertEquals(listOf(1, 1, 2, 2), lists.getList(list.id)!!.chips.map { it.quayNumber })
        assertTrue(dialogTexts().containsAll(listOf("Objectif atteint", "Les 4 boucles sont lues.", "Exporter")))
        assertFalse(reader.readingState)
        assertEquals(2, ShadowToneGenerator.getPlayedTones().count { it.type() == ToneGenerator.TONE_PROP_ACK })

        // A read on a complete list is refused with a toast, and the scanner button is disabled.
        read(code(5))
        assertEquals("La liste est complète", latestToast())
        assertFalse(view(R.id.buttonScanner).isEnabled)
    }

    @Test
    fun manualEntryAddsAFifteenDigitLoopFromTheDefaultsAndRefusesDuplicates() {
        // The saved defaults fill the first three manual-entry fields, leaving the number empty.
        PreferenceManager.getInstance(app).saveManualEntryDefaults("250", "1", "123456")
        openLists()
        val list = createList("Lot")
        click(R.id.buttonAddManualHeader)
        val (country, retag, indicator, number) = dialog().fields()
        assertEquals(listOf("250", "1", "123456", ""), listOf(country, retag, indicator, number).map { it.text.toString() })
        // Typing a third country digit moves focus to the next field on its own.
        country.setText("25")
        country.requestFocus()
        country.text.append("0")
        assertTrue(retag.isFocused)
        // "0042" has only four digits, so the preview shows 14 digits and the entry is refused;
        // "00042" gives 3 + 1 + 6 + 5 = 15 digits, 250112345600042.
        number.setText("0042")
        assertTrue(dialogTexts().contains("25011234560042"))
        dialog().click(AlertDialog.BUTTON_POSITIVE)
        assertEquals("Le code doit compter 15 chiffres", latestToast())
        number.setText("00042")
        dialog().click(AlertDialog.BUTTON_POSITIVE)
        assertEquals("Boucle ajoutée manuellement", latestToast())
        assertEquals(listOf("250112345600042"), lists.getList(list.id)!!.chips.map { it.chipId })
        assertTrue(lists.getList(list.id)!!.chips.single().isManualEntry)

        // Entering the same number again is refused as a duplicate, and chipCount stays 1.
        click(R.id.buttonAddManualHeader)
        dialog().fields()[3].setText("00042")
        dialog().click(AlertDialog.BUTTON_POSITIVE)
        assertEquals("Cette boucle est déjà dans la liste", latestToast())
        assertEquals(1, lists.getList(list.id)!!.chipCount)

        click(R.id.buttonBack)
        assertTrue(host.current is ListActivity)
        assertTrue(texts(listRows()).contains("1 boucles"))
    }

    @Test
    fun theLoopDetailDecodesSavesACommentEditsTheCodeAndEmptiesTheRow() {
        val list = lists.createList("Lot", targetCount = 5)
        listOf(1, 2, 3).forEach { lists.addChipToList(list.id, code(it)) }
        openList()
        clickRow(0)
        // The detail dialog shows the code, its source "Scan" and its four parts, and its only
        // editable field is the comment.
        assertTrue(dialogTexts().containsAll(listOf("Détail de la boucle", code(1), "Scan", "250", "1", "123450", "00001")))
        dialog().fields().single().setText("Boiteuse")
        dialog().click(AlertDialog.BUTTON_POSITIVE)
        assertEquals("Boiteuse", lists.getList(list.id)!!.chips[0].comment)

        clickRow(1)
        latestDialog().findViewById<View>(R.id.buttonEditCode).performClick()
        host.run(100)
        val edit = dialog()
        assertEquals(listOf("250", "1", "123450", "00002"), edit.fields().map { it.text.toString() })
        // Changing the number part to 00009 replaces the code in the same position, so index 1
        // becomes code(9).
        edit.fields()[3].setText("00009")
        edit.click(AlertDialog.BUTTON_POSITIVE)
        assertEquals(code(9), lists.getList(list.id)!!.chips[1].chipId)

        clickRow(1)
        latestDialog().findViewById<View>(R.id.buttonDelete).performClick()
        host.run(100)
        // Emptying keeps the slot: chipId becomes "" and the row shows as an empty line of quay 1.
        assertTrue(dialogTexts().contains("Vider en gardant la place"))
        dialog().click(AlertDialog.BUTTON_POSITIVE)
        assertEquals(listOf(code(1), "", code(3)), lists.getList(list.id)!!.chips.map { it.chipId })
        assertTrue(texts(rows()).contains("Ligne vide · quai 1"))
    }

    @Test
    fun anEmptyRowIsFilledByHandOrByTheNextReadAndAFreeListDropsItsLastOne() {
        val list = lists.createList("Libre")
        listOf(1, 2, 3).forEach { lists.addChipToList(list.id, code(it)) }
        // Rows 1 and 3 of this free list are emptied and row 2 keeps code(2).
        lists.clearChipKeepingSlot(list.id, code(1))
        lists.clearChipKeepingSlot(list.id, code(3))
        openList()

        clickRow(0)
        // Tapping an empty row that is not the last offers two choices: fill it by hand or scan
        // for it.
        assertEquals(listOf("Remplir à la main", "Scanner pour cette ligne"), (0 until 2).map { dialog().listView.adapter.getItem(it).toString() })
        dialog().choose(0)
        dialog().fields()[3].setText("00007")
        // zip stops at the shorter list, so only the first three fields are set here; the number
        // field was set just above.
        listOf("250", "1", "123450").zip(dialog().fields()).forEach { (value, field) -> field.setText(value) }
        dialog().click(AlertDialog.BUTTON_POSITIVE)
        assertEquals("Ligne vide remplie", latestToast())

        clickRow(2)
        // The last empty row of a free list also offers a third choice, which removes the row.
        assertEquals(3, dialog().listView.adapter.count)
        dialog().choose(1)
        // Choosing to scan for row 3 starts reading, and the next read goes into that row instead
        // of being appended.
        assertEquals("Scannez la boucle de la ligne 3", latestToast())
        host.run(1000)
        assertTrue(reader.readingState)
        read(code(8))
        assertEquals(listOf(code(7), code(2), code(8)), lists.getList(list.id)!!.chips.map { it.chipId })

        lists.clearChipKeepingSlot(list.id, code(8))
        // Row 3 is emptied through ListManager and the screen is reopened so that it shows the
        // change.
        host.current.finish(); host.run(100)
        openList()
        clickRow(2)
        dialog().choose(2)
        dialog().click(AlertDialog.BUTTON_POSITIVE)
        assertEquals("Ligne vide supprimée", latestToast())
        // Removing the last empty row leaves two slots.
        assertEquals(2, lists.getList(list.id)!!.slotCount)
    }

    @Test
    fun theLastLoopReadOnTheMainScreenCanBeAddedToAList() {
        // A loop read on the main screen before the list exists can be added from the detail
        // screen, and after that the button is hidden.
        reader.readLoop(code(5))
        host.run(100)
        val list = lists.createList("Lot")
        openList()
        assertEquals(View.VISIBLE, view(R.id.buttonAddLastScanned).visibility)
        click(R.id.buttonAddLastScanned)
        assertEquals("Dernière boucle lue ajoutée", latestToast())
        assertEquals(listOf(code(5)), lists.getList(list.id)!!.chips.map { it.chipId })
        assertEquals(View.GONE, view(R.id.buttonAddLastScanned).visibility)
    }

    @Test
    fun theTargetCannotDropBelowTheFullestQuayAndAListCanBeFinishedEarly() {
        val list = lists.createList("Lot", targetCount = 5)
        listOf(1, 2, 3).forEach { lists.addChipToList(list.id, code(it)) }
        openList()
        click(R.id.layoutTargetProgress)
        // With three chips on quay 1, the target dialog names 3 as the minimum, so a target of 2
        // is refused with an error.
        assertTrue(dialogTexts().contains("Boucles par quai (au moins 3)"))
        dialog().fields().single().setText("2")
        dialog().click(AlertDialog.BUTTON_POSITIVE)
        assertEquals("L'objectif doit être au moins 3", dialog().fields().single().error.toString())
        dialog().fields().single().setText("4")
        dialog().click(AlertDialog.BUTTON_POSITIVE)
        assertEquals(4, lists.getList(list.id)!!.targetCount)
        assertEquals("Quai 1 : 3 / 4", text(R.id.textViewTargetProgress))

        click(R.id.layoutTargetProgress)
        // The neutral button of the target dialog asks whether to finish early, and its
        // confirmation's neutral button marks the list completedEarly and disables the scanner.
        dialog().click(AlertDialog.BUTTON_NEUTRAL)
        assertTrue(dialogTexts().contains("Terminer la liste « Lot » avant l'objectif ?"))
        dialog().click(AlertDialog.BUTTON_NEUTRAL)
        assertEquals("Liste terminée sans envoi", latestToast())
        assertTrue(lists.getList(list.id)!!.completedEarly)
        assertFalse(view(R.id.buttonScanner).isEnabled)
    }

    @Test
    fun theCsvIsSavedThroughTheDocumentPickerOrSharedThroughTheFileProvider() {
        val list = lists.createList("Lot")
        lists.addChipToList(list.id, code(1))
        openList()
        click(R.id.buttonExport)
        // The positive export choice opens the document picker for a text/csv file whose suggested
        // title starts with the list name and "_".
        dialog().click(AlertDialog.BUTTON_POSITIVE)
        val picker = shadowOf(host.current).nextStartedActivityForResult
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, picker.intent.action)
        assertEquals("text/csv", picker.intent.type)
        assertTrue(picker.intent.getStringExtra(Intent.EXTRA_TITLE)!!.startsWith("Lot_"))
        val saved = Uri.parse("content://documents/lot.csv")
        val out = ByteArrayOutputStream()
        // The output stream is registered for the chosen Uri before the result is delivered, so
        // the bytes written can be compared with toCsvString().
        shadowOf(app.contentResolver).registerOutputStream(saved, out)
        shadowOf(host.current).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(saved))
        assertEquals("Fichier CSV enregistré", latestToast())
        assertEquals(list.toCsvString(), out.toString(Charsets.UTF_8.name()))

        click(R.id.buttonExport)
        // The negative export choice shares through a chooser, and the wrapped intent's stream Uri
        // comes from the app's file provider authority and holds the same CSV.
        dialog().click(AlertDialog.BUTTON_NEGATIVE)
        val chooser = shadowOf(host.current).nextStartedActivity
        val share = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        val uri = share.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        assertEquals("com.garlezo.app.provider", uri.authority)
        assertEquals(list.toCsvString(), app.contentResolver.openInputStream(uri)!!.reader().readText())
    }

    @Test
    fun listsSurviveARestartOfTheApp() {
        openLists()
        val list = createList("Lot", target = 3)
        click(R.id.buttonAddManualHeader)
        listOf("250", "1", "123450", "00001").zip(dialog().fields()).forEach { (value, field) -> field.setText(value) }
        dialog().click(AlertDialog.BUTTON_POSITIVE)

        // After restartApp, a new host opens ListActivity directly, so the list, its manual chip
        // and its CSV snapshot file have to come from stored data.
        restartApp()
        val again = AndroidHost().apply { launch(ListActivity::class.java) }
        assertTrue(texts(again.current).containsAll(listOf("Lot", "1 / 3")))
        assertEquals(listOf(code(1)), ListManager.getInstance(app).getList(list.id)!!.chips.map { it.chipId })
        assertTrue(ListManager.getInstance(app).getCsvSnapshotFile(list.id).readText().contains(code(1)))
    }
}
