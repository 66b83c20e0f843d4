/*
 * Shows one stored list of chip codes (loops) and lets the user fill it by reader scans, manual
 * entry or the last scanned chip. It also manages empty slots, per-quay targets, renaming, CSV
 * export and publishing over MQTT. Every change goes through listManager with listId, and then
 * loadChips reloads chipList and refreshes the header, stats, progress bars, buttons and adapter.
 * Each add path records quotaReached and activeQuayNumber before the change, so
 * handleProgressAfterAdd can spot the list or the first quay becoming complete. The scanner button
 * state is tracked in isScannerOn and isButtonEnabled, kept in step by updateScannerButtonState
 * and by the reader callbacks, which are registered in onResume and cleared in onPause.
 */
package com.garlezo.app

import android.bluetooth.BluetoothDevice
import android.content.Context
import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.drawable.AnimatedVectorDrawable
import android.media.AudioManager
import android.media.ToneGenerator
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.os.VibrationEffect
import android.os.Vibrator
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.FileProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.garlezo.app.mqtt.MqttListPublisher
import com.garlezo.app.mqtt.MqttSettings
import com.garlezo.app.mqtt.MqttSettingsStore
import java.io.BufferedWriter
import java.io.File
import java.io.OutputStreamWriter
import java.text.SimpleDateFormat
import java.util.Locale

/**
 * Activité affichant le détail d'une liste
 * Affiche les informations de la liste et permet de scanner/saisir des loops
 */
class ListDetailActivity : AppCompatActivity(), BleManager.BleCallback {
    
    /**
     * Every read and write of the list goes through this shared manager, always addressed by
     * listId.
     */
    private lateinit var listManager: ListManager
    /**
     * Shared reader connection; this activity is set as its callback only between onResume and
     * onPause.
     */
    private lateinit var bleManager: BleManager
    
    private lateinit var textViewListName: TextView
    private lateinit var textViewChipCount: TextView
    private lateinit var textViewLastModified: TextView
    private lateinit var textViewStats: TextView
    private lateinit var textViewTransferStatus: TextView
    private lateinit var textViewTargetProgress: TextView
    private lateinit var progressBarTarget: ProgressBar
    private lateinit var textViewQuay2Progress: TextView
    private lateinit var progressBarQuay2: ProgressBar
    private lateinit var recyclerView: RecyclerView
    private lateinit var emptyLayout: View
    private lateinit var buttonScanner: ImageButton
    private lateinit var buttonAddLastScanned: Button
    private lateinit var buttonSendMqtt: Button
    /**
     * An empty id means no list was passed, and onCreate then finishes before any view or manager
     * is set up.
     */
    private var listId: String = ""
    /**
     * Replaced by loadChips after each change, so values read from it just before a change
     * describe the state before that change.
     */
    private lateinit var chipList: ChipList
    
    // États pour le système intelligent du scanner
    private var isScannerOn = false
    /**
     * False while a reading-state command or a wake-up is in flight; toggleScanner ignores clicks
     * while it is false, and only the ON and OFF branches of updateScannerButtonState set it back
     * to true.
     */
    private var isButtonEnabled = true
    /**
     * Id of the empty slot that the next accepted scan should fill instead of being appended; set
     * by prepareSlotRescan and cleared after any scan result, when stopping, and when a start
     * command fails.
     */
    private var pendingScanSlotId: String? = null
    /**
     * Set when toggleScanner finds the reader asleep; onDeviceConnected consumes it and retries
     * the toggle once the reader is back.
     */
    private var pendingScannerActivationAfterWake = false
    /**
     * Blocks a second publish while one is running and switches the send button to its sending
     * label.
     */
    private var mqttSendInProgress = false
    /**
     * elapsedRealtime of the last accepted scan; 0 means none yet, so the first scan is never
     * throttled.
     */
    private var lastAcceptedScanAt = 0L
    /**
     * Main-looper handler that plays the delayed second beep of the duplicate alert; onDestroy
     * removes any pending beep from it.
     */
    private val buzzerHandler = Handler(Looper.getMainLooper())
    /**
     * The pending second beep, kept so a new duplicate alert or onDestroy can cancel it.
     */
    private var buzzerToneRunnable: Runnable? = null
    /**
     * Created on first use by any of the three feedback methods, shared by them, and released in
     * onDestroy.
     */
    private var toneGenerator: ToneGenerator? = null

    /**
     * Registered as a field because registerForActivityResult must be called before the activity
     * is started. The callback gets null when the user cancels the picker, and then nothing
     * happens; otherwise it writes the CSV of the current chipList to the chosen URI. Any
     * exception while writing is shown in a long toast with its message.
     */
    private val createDocumentLauncher = registerForActivityResult(
        // activity 1.2 has no CreateDocument(mimeType): the CSV type is set on its intent instead
        object : ActivityResultContracts.CreateDocument() {
            override fun createIntent(context: Context, input: String) = super.createIntent(context, input).setType("text/csv")
        }
    ) { uri: Uri? ->
        uri?.let {
            try {
                // The CSV is built when the picker returns, so it reflects the list at that moment
                // rather than when the export was requested.
                val csvContent = chipList.toCsvString()
                contentResolver.openOutputStream(it)?.use { outputStream ->
                    BufferedWriter(OutputStreamWriter(outputStream)).use { writer ->
                        writer.write(csvContent)
                    }
                }
                Toast.makeText(this, getString(R.string.csv_saved), Toast.LENGTH_SHORT).show()
            } catch (e: Exception) {
                Toast.makeText(this, getString(R.string.csv_save_error, e.message), Toast.LENGTH_LONG).show()
            }
        }
    }
    
    /**
     * Language is applied before setContentView so the layout is inflated with the saved locale's
     * strings.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Charger et appliquer la langue sauvegardée
        val preferenceManager = PreferenceManager.getInstance(this)
        val savedLanguage = preferenceManager.getSavedLanguage()
        LanguageManager.applyLanguage(this, savedLanguage)

        setContentView(R.layout.activity_list_detail)

        // Récupérer l'ID de la liste depuis l'Intent
        listId = intent.getStringExtra("list_id") ?: ""
        // The return is needed: the lateinit managers and views would otherwise be touched below
        // while the activity is finishing.
        if (listId.isEmpty()) {
            finish()
            return
        }
        
        // Initialiser les managers
        listManager = ListManager.getInstance(this)
        bleManager = BleManager.getInstance(this)
        
        // Charger la liste
        chipList = listManager.getList(listId) ?: run {
            Toast.makeText(this, getString(R.string.list_not_found), Toast.LENGTH_SHORT).show()
            finish()
            return
        }
        
        // setupUI must run first because loadChips uses the adapter, the scanner button and the
        // other views it assigns.
        setupUI()
        loadChips()
    }
    
    /**
     * Re-registers for reader events and reloads the list, which may have changed while another
     * screen was in front. After 1000 ms, forceStateCheck compares the reader's reported reading
     * state with the button.
     */
    override fun onResume() {
        super.onResume()
        bleManager.setCallback(this)
        loadChips()
        
        // Forcer une vérification de l'état après un délai
        Handler(Looper.getMainLooper()).postDelayed({
            forceStateCheck()
        }, 1000)
    }
    
    override fun onPause() {
        super.onPause()
        // Paired with setCallback(this) in onResume, so reader events are only routed here while
        // the screen is in front.
        bleManager.setCallback(null)
    }

    override fun onDestroy() {
        // The pending second beep is removed before the generator is released, so no beep is
        // scheduled after destruction.
        buzzerToneRunnable?.let { buzzerHandler.removeCallbacks(it) }
        toneGenerator?.release()
        toneGenerator = null
        super.onDestroy()
    }
    
    /**
     * Created in setupUI; loadChips pushes every refresh into it.
     */
    private lateinit var adapter: ScannedChipAdapter
    /**
     * While true, lists with a target keep the newest row in view after each refresh;
     * setupQuotaAutoScroll clears it when the user drags up and sets it again once the bottom is
     * reached.
     */
    private var shouldAutoScrollToBottom = true

    /**
     * Binds every view and click handler once, then draws the header and an OFF scanner button.
     * chipList must already be loaded, because updateHeader and updateScannerButtonState read it.
     */
    private fun setupUI() {
        // Views
        textViewListName = findViewById(R.id.textViewListName)
        textViewChipCount = findViewById(R.id.textViewChipCount)
        textViewLastModified = findViewById(R.id.textViewLastModified)
        textViewStats = findViewById(R.id.textViewStats)
        textViewTransferStatus = findViewById(R.id.textViewTransferStatus)
        textViewTargetProgress = findViewById(R.id.textViewTargetProgress)
        progressBarTarget = findViewById(R.id.progressBarTarget)
        textViewQuay2Progress = findViewById(R.id.textViewQuay2Progress)
        progressBarQuay2 = findViewById(R.id.progressBarQuay2)
        recyclerView = findViewById(R.id.recyclerViewChips)
        emptyLayout = findViewById(R.id.layoutEmptyChips)
        buttonAddLastScanned = findViewById(R.id.buttonAddLastScanned)
        buttonSendMqtt = findViewById(R.id.buttonSendMqtt)
        
        // RecyclerView setup
        adapter = ScannedChipAdapter(
            onChipClick = { chip ->
                // Clic sur un emplacement vide = actions, sinon détail de la puce
                if (chip.isEmptySlot) {
                    showEmptySlotActions(chip)
                } else {
                    showChipDetailDialog(chip)
                }
            }
        )
        
        recyclerView.layoutManager = LinearLayoutManager(this)
        recyclerView.adapter = adapter
        // Change animations are turned off, so the full refreshes triggered by updateChips redraw
        // rows without them.
        recyclerView.itemAnimator = null

        // Registered once here; the listener itself ignores lists without a target.
        setupQuotaAutoScroll()
        
        // Bouton retour principal
        val buttonBack = findViewById<View>(R.id.buttonBack)
        buttonBack.setOnClickListener {
            finish()
        }
        
        // Click pour renommer la liste
        textViewListName.setOnClickListener {
            showRenameDialog()
        }

        // Tapping the progress area is the only way to change the target or to finish the list
        // early.
        findViewById<View>(R.id.layoutTargetProgress).setOnClickListener {
            showTargetCountDialog()
        }

        // Bouton "Ajouter" dans le header
        findViewById<View>(R.id.buttonAddManualHeader).setOnClickListener {
            showAddManualChipDialog()
        }
        
        // Bouton ajouter dernière puce scannée
        buttonAddLastScanned.setOnClickListener {
            addLastScannedChipToList()
        }

        buttonSendMqtt.setOnClickListener {
            confirmMqttSend()
        }
        
        // Bouton Exporter CSV
        findViewById<View>(R.id.buttonExport).setOnClickListener {
            exportList()
        }
        
        // Bouton Scanner principal
        buttonScanner = findViewById(R.id.buttonScanner)
        buttonScanner.setOnClickListener {
            toggleScanner()
        }
        
        updateHeader()
        
        // État initial : Antenne éteinte
        updateScannerButtonState(ScannerState.OFF)
    }

    /**
     * Menu positions map to which: 0 fills the slot by hand, 1 rescans it, and 2 deletes it and
     * exists only when canDeleteCompletely is true. Deletion is offered only on lists without a
     * target and only for the last row. For example, a list with no target and 5 rows shows three
     * actions for a slot at index 4 and two for one at index 2.
     */
    private fun showEmptySlotActions(emptySlot: ScannedChip) {
        val slotIndex = chipList.chips.indexOfFirst { it.emptySlotId == emptySlot.emptySlotId }
        val actions = mutableListOf(
            getString(R.string.fill_empty_loop_manually),
            getString(R.string.rescan_this_empty_loop)
        )
        val canDeleteCompletely = if (chipList.targetCount <= 0) {
            slotIndex == chipList.chips.lastIndex
        } else {
            false
        }
        if (canDeleteCompletely) {
            actions.add(getString(R.string.delete_empty_loop_completely))
        }

        AlertDialog.Builder(this)
            .setTitle(getString(R.string.empty_slot_title))
            .setItems(actions.toTypedArray()) { _, which ->
                when (which) {
                    0 -> showAddManualChipDialog(emptySlot)
                    1 -> prepareSlotRescan(emptySlot)
                    2 -> if (canDeleteCompletely) confirmDeleteEmptySlot(emptySlot)
                }
            }
            .setNegativeButton(getString(R.string.button_cancel), null)
            .show()
    }

    /**
     * slotNumber is the 1-based row shown in the message; a slot that is no longer found gives
     * indexOfFirst -1 and so 0.
     */
    private fun confirmDeleteEmptySlot(emptySlot: ScannedChip) {
        val emptySlotId = emptySlot.emptySlotId ?: return
        val slotNumber = chipList.chips.indexOfFirst { it.emptySlotId == emptySlotId } + 1

        AlertDialog.Builder(this)
            .setTitle(getString(R.string.delete_empty_slot_completely))
            .setMessage(getString(R.string.delete_empty_slot_confirmation, slotNumber))
            .setPositiveButton(getString(R.string.button_delete)) { _, _ ->
                if (listManager.removeEmptySlot(listId, emptySlotId)) {
                    loadChips()
                    Toast.makeText(this, getString(R.string.empty_slot_deleted), Toast.LENGTH_SHORT).show()
                }
            }
            .setNegativeButton(getString(R.string.button_cancel), null)
            .show()
    }

    /**
     * Requires a live connection, unlike toggleScanner, which can wake a sleeping reader. It
     * stores the slot id so the next accepted scan in onDataReceived fills that slot, shows its
     * 1-based row number, and starts the scanner if it is off.
     */
    private fun prepareSlotRescan(emptySlot: ScannedChip) {
        val emptySlotId = emptySlot.emptySlotId ?: return

        if (!bleManager.isConnected()) {
            Toast.makeText(this, getString(R.string.garlezo_not_connected_for_scan), Toast.LENGTH_LONG).show()
            return
        }

        pendingScanSlotId = emptySlotId
        val slotNumber = chipList.chips.indexOfFirst { it.emptySlotId == emptySlotId } + 1
        Toast.makeText(this, getString(R.string.scan_for_slot, slotNumber), Toast.LENGTH_LONG).show()

        // If the scanner is already on, the next scan simply goes to the pending slot.
        if (!isScannerOn) {
            toggleScanner()
        }
    }

    /**
     * Central refresh after every change: reloads the stored list, feeds the adapter, and updates
     * the header, stats, last-scanned button, target progress (which also sets the scanner and
     * MQTT buttons) and the auto-scroll. If the list is gone it returns early and the previous
     * data stays on screen.
     */
    private fun loadChips() {
        chipList = listManager.getList(listId) ?: return
        val chips = chipList.chips
        // Both arguments are the same list here; the adapter shows the first and numbers rows per
        // quay from the second.
        adapter.updateChips(chips, chipList.chips)

        updateHeader()
        updateStats(chips)
        updateLastScannedButton()
        updateTargetProgress()
        autoScrollQuotaListIfNeeded()

        // Afficher/masquer selon la présence de puces
        if (chips.isEmpty()) {
            recyclerView.visibility = View.GONE
            emptyLayout.visibility = View.VISIBLE
        } else {
            recyclerView.visibility = View.VISIBLE
            emptyLayout.visibility = View.GONE
        }
    }

    /**
     * Only lists with a target follow new rows. An upward move while the user is dragging (dy < 0
     * in SCROLL_STATE_DRAGGING) stops following. Reaching the bottom, when canScrollVertically(1)
     * is false, starts it again. Programmatic scrolls are not in the dragging state, so they never
     * turn following off.
     */
    private fun setupQuotaAutoScroll() {
        recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                if (chipList.targetCount <= 0) return

                if (dy < 0 && recyclerView.scrollState == RecyclerView.SCROLL_STATE_DRAGGING) {
                    shouldAutoScrollToBottom = false
                }

                if (!recyclerView.canScrollVertically(1)) {
                    shouldAutoScrollToBottom = true
                }
            }
        })
    }

    /**
     * Posted so the scroll runs after the adapter has applied the new item count; the inner check
     * avoids scrolling to -1 on an empty list.
     */
    private fun autoScrollQuotaListIfNeeded() {
        if (chipList.targetCount <= 0 || !shouldAutoScrollToBottom) return

        recyclerView.post {
            if (adapter.itemCount > 0) {
                recyclerView.scrollToPosition(adapter.itemCount - 1)
            }
        }
    }
    
    /**
     * The plain chip count is shown only for lists without a target, because lists with a target
     * show per-quay progress instead. The transfer line is hidden when lastTransferredAt is null;
     * otherwise it reads "latest transferred" before the general "already transferred".
     */
    private fun updateHeader() {
        textViewListName.text = chipList.name
        textViewChipCount.visibility = if (chipList.targetCount > 0) View.GONE else View.VISIBLE
        if (chipList.targetCount <= 0) {
            textViewChipCount.text = getString(R.string.loop_count_format, chipList.chipCount)
        }
        textViewLastModified.text = getString(R.string.modified_format, chipList.getFormattedLastModified())

        textViewTransferStatus.visibility = if (chipList.lastTransferredAt != null) View.VISIBLE else View.GONE
        textViewTransferStatus.text = when {
            chipList.isLatestTransferredList -> getString(R.string.latest_transferred_list)
            chipList.lastTransferredAt != null -> getString(R.string.list_already_transferred)
            else -> ""
        }
    }
    
    /**
     * Empty slots are left out of all counts, and auto is filled minus manual. For example, 10
     * rows with 2 empty slots and 3 manual entries give scanned 8, manual 3 and auto 5. Lists with
     * a target show only the auto and manual figures.
     */
    private fun updateStats(filteredChips: List<ScannedChip>) {
        val filledChips = filteredChips.filterNot { it.isEmptySlot }
        val scannedCount = filledChips.size
        val manualCount = filledChips.count { it.isManualEntry }
        val autoCount = scannedCount - manualCount

        val statsText = if (chipList.targetCount > 0) {
            getString(R.string.list_stats_target_format, autoCount, manualCount)
        } else {
            getString(R.string.list_stats_format,
                scannedCount,
                chipList.chipCount,
                autoCount,
                manualCount
            )
        }
        textViewStats.text = statsText
    }

    /**
     * The text shows the real count per quay, while the bar is capped at the target. With a target
     * of 10 and 12 chips in quay 1, it reads 12 of 10 with a full bar. The quay 2 row appears only
     * when quayCount is 2. Without a target, the bar is set to 0 of 1 and the text says the target
     * is not set.
     */
    private fun updateTargetProgress() {
        val targetCount = chipList.targetCount
        val targetLayout = findViewById<View>(R.id.layoutTargetProgress)
        targetLayout.visibility = if (targetCount > 0) View.VISIBLE else View.GONE

        if (targetCount > 0) {
            textViewTargetProgress.text = getString(
                R.string.quay_progress_format,
                1,
                chipList.chipCountForQuay(1),
                targetCount
            )
            progressBarTarget.max = targetCount
            progressBarTarget.progress = chipList.chipCountForQuay(1).coerceAtMost(targetCount)

            val hasSecondQuay = chipList.quayCount == 2
            textViewQuay2Progress.visibility = if (hasSecondQuay) View.VISIBLE else View.GONE
            progressBarQuay2.visibility = if (hasSecondQuay) View.VISIBLE else View.GONE
            if (hasSecondQuay) {
                textViewQuay2Progress.text = getString(
                    R.string.quay_progress_format,
                    2,
                    chipList.chipCountForQuay(2),
                    targetCount
                )
                progressBarQuay2.max = targetCount
                progressBarQuay2.progress = chipList.chipCountForQuay(2).coerceAtMost(targetCount)
            }
        } else {
            textViewTargetProgress.text = getString(R.string.target_not_set)
            progressBarTarget.max = 1
            progressBarTarget.progress = 0
            textViewQuay2Progress.visibility = View.GONE
            progressBarQuay2.visibility = View.GONE
        }

        // Runs on every loadChips, so the scanner button is disabled as soon as the list is
        // complete, and stays disabled while a toggle is in flight.
        buttonScanner.isEnabled = !chipList.isComplete && isButtonEnabled
        updateMqttSendButton()
    }

    /**
     * Settings are reloaded on each call. The button shows only for a configured broker on a
     * complete list with a target, and is also disabled while a send is running.
     */
    private fun updateMqttSendButton() {
        val canSend = MqttSettingsStore(this).load().isConfigured &&
            chipList.targetCount > 0 && chipList.isComplete
        buttonSendMqtt.visibility = if (canSend) View.VISIBLE else View.GONE
        buttonSendMqtt.isEnabled = canSend && !mqttSendInProgress
        buttonSendMqtt.text = getString(if (mqttSendInProgress) R.string.mqtt_sending else R.string.mqtt_send_button)
    }

    /**
     * Rechecks completion and the target because it can also be reached from the completion
     * dialog. If the broker is no longer configured, the button is refreshed so it hides.
     */
    private fun confirmMqttSend() {
        if (!chipList.isComplete || chipList.targetCount <= 0) return
        val settings = MqttSettingsStore(this).load()
        if (!settings.isConfigured) {
            Toast.makeText(this, R.string.mqtt_not_configured, Toast.LENGTH_LONG).show()
            updateMqttSendButton()
            return
        }

        AlertDialog.Builder(this)
            .setTitle(R.string.mqtt_send_confirmation_title)
            .setMessage(getString(
                R.string.mqtt_send_confirmation_message,
                chipList.name,
                chipList.chipCount
            ))
            .setPositiveButton(R.string.mqtt_send_button) { _, _ -> sendListToMqtt(settings) }
            .setNegativeButton(R.string.button_cancel, null)
            .show()
    }

    /**
     * The flag is raised and the button refreshed before publishing, so a second tap cannot start
     * another send. The result callback moves to the UI thread, clears the flag, and on success
     * marks the list as transferred and reloads it so the header shows the transfer status.
     */
    private fun sendListToMqtt(settings: MqttSettings) {
        if (mqttSendInProgress) return
        mqttSendInProgress = true
        updateMqttSendButton()

        // The publisher receives the list as loaded when the send started.
        val list = chipList
        MqttListPublisher().publish(list, settings) { result ->
            runOnUiThread {
                mqttSendInProgress = false
                updateMqttSendButton()
                result
                    .onSuccess {
                        listManager.markListTransferred(listId)
                        loadChips()
                        Toast.makeText(this, R.string.mqtt_send_success, Toast.LENGTH_LONG).show()
                    }
                    .onFailure { error ->
                        val message = error.message ?: getString(R.string.mqtt_unknown_error)
                        Toast.makeText(
                            this,
                            getString(R.string.mqtt_send_error, message),
                            Toast.LENGTH_LONG
                        ).show()
                    }
            }
        }
    }

    /**
     * minimumAllowed is the largest slot count in any quay, so the target can never drop below
     * rows already present. For example, quays holding 7 and 4 slots give a minimum of 7, and
     * entering 5 shows an error. The field is filled with the current target, or the saved default
     * when there is none.
     */
    private fun showTargetCountDialog() {
        val preferenceManager = PreferenceManager.getInstance(this)
        // maxOfOrNull yields null when quayCount is below 1, which gives a minimum of 0.
        val minimumAllowed = (1..chipList.quayCount).maxOfOrNull { quayNumber ->
            chipList.slotCountForQuay(quayNumber)
        } ?: 0
        val input = EditText(this).apply {
            inputType = InputType.TYPE_CLASS_NUMBER
            setText((chipList.targetCount.takeIf { it > 0 } ?: preferenceManager.getDefaultListTarget()).toString())
            selectAll()
        }
        // Finishing early is offered only when the list has chips and is not yet complete.
        val canFinishEarly = chipList.chipCount > 0 && !chipList.isComplete

        val dialogBuilder = AlertDialog.Builder(this)
            .setTitle(getString(R.string.edit_target_title))
            .setMessage(getString(R.string.edit_target_per_quay_message, minimumAllowed))
            .setView(input)
            .setPositiveButton(getString(R.string.button_save), null)
            .setNegativeButton(getString(R.string.button_cancel), null)

        if (canFinishEarly) {
            dialogBuilder.setNeutralButton(R.string.finish_list_button, null)
        }

        val dialog = dialogBuilder.create()

        // Click handlers are set after show, which replaces the default ones that would always
        // close the dialog, so invalid input keeps it open with an error on the field.
        dialog.setOnShowListener {
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
                val newTarget = input.text.toString().toIntOrNull()
                if (newTarget != null && newTarget > 0 && newTarget >= minimumAllowed) {
                    // An accepted target also becomes the default for the next dialog; if the
                    // update fails, the dialog stays open without a message.
                    if (listManager.updateTargetCount(listId, newTarget)) {
                        preferenceManager.saveDefaultListTarget(newTarget)
                        loadChips()
                        dialog.dismiss()
                    }
                } else {
                    input.error = getString(R.string.invalid_target_for_current_count, minimumAllowed)
                }
            }
            // The neutral button is looked up only when it was added, since it does not exist
            // otherwise.
            if (canFinishEarly) {
                dialog.getButton(AlertDialog.BUTTON_NEUTRAL).setOnClickListener {
                    dialog.dismiss()
                    confirmFinishListEarly()
                }
            }
        }

        dialog.show()
    }

    /**
     * Offers to finish without sending, or, when the broker is configured, to finish and then
     * publish. The guard runs again because the list may have changed since the target dialog was
     * opened.
     */
    private fun confirmFinishListEarly() {
        val settings = MqttSettingsStore(this).load()
        if (chipList.chipCount <= 0 || chipList.isComplete) return

        val message = getString(
            R.string.finish_list_choice_message,
            chipList.name
        )

        val dialog = AlertDialog.Builder(this)
            .setTitle(R.string.finish_list_confirmation_title)
            .setMessage(message)
            .setNeutralButton(R.string.finish_without_transfer_button) { _, _ ->
                if (listManager.finishListEarly(listId)) {
                    loadChips()
                    Toast.makeText(this, R.string.list_finished_without_transfer, Toast.LENGTH_LONG).show()
                }
            }
            .setNegativeButton(R.string.button_cancel, null)

        if (settings.isConfigured) {
            dialog.setPositiveButton(R.string.mqtt_send_button) { _, _ ->
                if (listManager.finishListEarly(listId)) {
                    loadChips()
                    sendListToMqtt(settings)
                }
            }
        }

        dialog.show()
    }

    
    /**
     * The name is trimmed; a blank or unchanged name does nothing. After a successful rename, only
     * the header is refreshed, and the old chipList is kept if the reload finds nothing.
     */
    private fun showRenameDialog() {
        val editText = EditText(this).apply {
            setText(chipList.name)
            selectAll()
        }
        
        AlertDialog.Builder(this)
            .setTitle(getString(R.string.rename_list_dialog_title))
            .setView(editText)
            .setPositiveButton(getString(R.string.button_rename)) { _, _ ->
                val newName = editText.text.toString().trim()
                if (newName.isNotEmpty() && newName != chipList.name) {
                    if (listManager.renameList(listId, newName)) {
                        chipList = listManager.getList(listId) ?: chipList
                        updateHeader()
                        
                        Toast.makeText(this, getString(R.string.list_renamed), Toast.LENGTH_SHORT).show()
                    }
                }
            }
            .setNegativeButton(getString(R.string.button_cancel), null)
            .show()
    }
    
    /**
     * Shows the code, source, time and the four decoded parts, or N/A for each part when decoding
     * fails. Save is wired in onShowListener to persist the comment. Delete and edit close this
     * dialog before opening their own.
     */
    private fun showChipDetailDialog(chip: ScannedChip) {
        val dialogView = LayoutInflater.from(this)
            .inflate(R.layout.dialog_chip_detail, null)
            
        val textViewChipCode = dialogView.findViewById<TextView>(R.id.textViewChipCode)
        val textViewScanType = dialogView.findViewById<TextView>(R.id.textViewScanType)
        val textViewScanDate = dialogView.findViewById<TextView>(R.id.textViewScanDate)
        val textViewCountryCode = dialogView.findViewById<TextView>(R.id.textViewCountryCode)
        val textViewRetag = dialogView.findViewById<TextView>(R.id.textViewRetag)
        val textViewIndicator = dialogView.findViewById<TextView>(R.id.textViewIndicator)
        val textViewNumber = dialogView.findViewById<TextView>(R.id.textViewNumber)
        val editTextComment = dialogView.findViewById<EditText>(R.id.editTextComment)
        
        // Décoder le chip ID
        val decoded = chip.decodeChipId()
        
        // Remplir les informations
        textViewChipCode.text = chip.chipId
        textViewScanType.text = chip.getSourceTypeLabel(this)
        textViewScanDate.text = chip.getFormattedTimestamp()

        if (decoded.isValid) {
            textViewCountryCode.text = decoded.countryCode
            textViewRetag.text = decoded.retag
            textViewIndicator.text = decoded.indicator
            textViewNumber.text = decoded.number
        } else {
            textViewCountryCode.text = getString(R.string.na)
            textViewRetag.text = getString(R.string.na)
            textViewIndicator.text = getString(R.string.na)
            textViewNumber.text = getString(R.string.na)
        }
        
        // Commentaire existant
        editTextComment.setText(chip.comment)
        
        val dialog = AlertDialog.Builder(this)
            .setView(dialogView)
            .setNegativeButton(getString(R.string.button_cancel), null)
            .setPositiveButton(getString(R.string.button_save), null)
            .setCancelable(true)
            .create()
        
        // Configurer les boutons après la création du dialog
        dialog.setOnShowListener {
            val saveButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE)
            saveButton.setOnClickListener {
                // Sauvegarder le commentaire
                val newComment = editTextComment.text.toString()
                updateChipComment(chip, newComment)
                dialog.dismiss()
            }
        }
        
        // Actions additionnelles
        dialogView.findViewById<View>(R.id.buttonDelete).setOnClickListener {
            dialog.dismiss()
            showRemoveChipDialog(chip)
        }
        
        dialogView.findViewById<View>(R.id.buttonEditCode).setOnClickListener {
            dialog.dismiss()
            showAddManualChipDialog(chip) // Passer la puce à modifier
        }
        
        dialog.show()
    }
    
    /**
     * Changes the passed chip object in place and then saves it through the manager; the reload
     * afterwards refreshes the row's comment icon.
     */
    private fun updateChipComment(chip: ScannedChip, newComment: String) {
        chip.comment = newComment
        listManager.updateChipInList(listId, chip)
        loadChips()
        Toast.makeText(this, getString(R.string.chip_saved), Toast.LENGTH_SHORT).show()
    }
    
    /**
     * Affiche un dialog pour ajouter ou modifier une puce manuellement
     */
    private fun showAddManualChipDialog(chipToEdit: ScannedChip? = null) {
        val dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_manual_chip_entry, null)
        
        val editTextCountryCode = dialogView.findViewById<EditText>(R.id.editTextCountryCode)
        val editTextRetag = dialogView.findViewById<EditText>(R.id.editTextRetag)
        val editTextIndicator = dialogView.findViewById<EditText>(R.id.editTextIndicator)
        val editTextNumber = dialogView.findViewById<EditText>(R.id.editTextNumber)
        val textViewPreview = dialogView.findViewById<TextView>(R.id.textViewPreview)
        
        // Pré-remplir les champs : puce décodée, sinon valeurs par défaut pour un ajout ou un emplacement vide
        val decoded = chipToEdit?.decodeChipId()
        if (decoded != null && decoded.isValid) {
            editTextCountryCode.setText(decoded.countryCode)
            editTextRetag.setText(decoded.retag)
            editTextIndicator.setText(decoded.indicator)
            editTextNumber.setText(decoded.number)
        } else if (chipToEdit == null || chipToEdit.isEmptySlot) {
            val preferenceManager = PreferenceManager.getInstance(this)
            editTextCountryCode.setText(preferenceManager.getManualCountryCode())
            editTextRetag.setText(preferenceManager.getManualRetag())
            editTextIndicator.setText(preferenceManager.getManualIndicator())
        }
        
        // Créer une fonction pour mettre à jour l'aperçu
        val updateChipNumberPreview: () -> Unit = {
            textViewPreview.text = editTextCountryCode.text.toString() +
                    editTextRetag.text.toString() +
                    editTextIndicator.text.toString() +
                    editTextNumber.text.toString()
        }

        // Configurer la navigation automatique entre les champs
        setupAutoNavigation(editTextCountryCode, editTextRetag, 3, updateChipNumberPreview)
        setupAutoNavigation(editTextRetag, editTextIndicator, 1, updateChipNumberPreview)
        setupAutoNavigation(editTextIndicator, editTextNumber, 6, updateChipNumberPreview)
        setupAutoNavigation(editTextNumber, null, 5, updateChipNumberPreview) // Pas de champ suivant
        
        // Ajouter les TextWatchers pour mettre à jour l'aperçu
        editTextCountryCode.addTextChangedListener(createTextWatcher(updateChipNumberPreview))
        editTextRetag.addTextChangedListener(createTextWatcher(updateChipNumberPreview))
        editTextIndicator.addTextChangedListener(createTextWatcher(updateChipNumberPreview))
        editTextNumber.addTextChangedListener(createTextWatcher(updateChipNumberPreview))
        
        // Mise à jour initiale
        updateChipNumberPreview()
        
        val dialog = AlertDialog.Builder(this)
            .setView(dialogView)
            .setPositiveButton(getString(if (chipToEdit == null) R.string.button_add else R.string.button_save), null)
            .setNegativeButton(getString(R.string.button_cancel), null)
            .create()
        
        dialog.setOnShowListener {
            val positiveButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE)
            // Codes that fail validation show a toast and keep the dialog open. Add mode always
            // closes the dialog, even when addManualChip refuses the code; the two edit modes
            // close only on success.
            positiveButton.setOnClickListener {
                val chipCode = editTextCountryCode.text.toString() +
                              editTextRetag.text.toString() +
                              editTextIndicator.text.toString() +
                              editTextNumber.text.toString()
                
                if (isValidChipCode(chipCode)) {
                    if (chipToEdit == null) {
                        // Mode ajout
                        addManualChip(chipCode)
                        dialog.dismiss()
                    } else {
                        if (chipToEdit.isEmptySlot) {
                            if (fillEmptySlotManually(chipToEdit, chipCode)) {
                                dialog.dismiss()
                            }
                        } else if (updateChipCode(chipToEdit, chipCode)) {
                            // Mode modification
                            dialog.dismiss()
                        }
                    }
                } else {
                    Toast.makeText(this, getString(R.string.invalid_code), Toast.LENGTH_LONG).show()
                }
            }
        }
        
        dialog.show()
    }

    /**
     * Returns whether the slot was filled, which decides whether the entry dialog closes. The code
     * is checked against the whole list first. Quota and quay state are recorded before the fill
     * so handleProgressAfterAdd can detect completion.
     */
    private fun fillEmptySlotManually(emptySlot: ScannedChip, chipCode: String): Boolean {
        if (listManager.containsChip(listId, chipCode)) {
            Toast.makeText(this, getString(R.string.chip_already_exists), Toast.LENGTH_SHORT).show()
            return false
        }

        // A slot without an id returns false with no message, leaving the dialog open.
        val slotId = emptySlot.emptySlotId ?: return false
        val wasQuotaReached = chipList.quotaReached
        val previousQuay = chipList.activeQuayNumber
        val filled = listManager.fillEmptySlot(
            listId = listId,
            emptySlotId = slotId,
            chipId = chipCode,
            isManualEntry = true
        )

        if (filled) {
            loadChips()
            Toast.makeText(this, getString(R.string.empty_slot_filled), Toast.LENGTH_SHORT).show()
            handleProgressAfterAdd(wasQuotaReached, previousQuay)
        } else {
            Toast.makeText(this, getString(R.string.chip_add_error), Toast.LENGTH_SHORT).show()
        }

        return filled
    }

    /**
     * An unchanged code returns true without writing, so the dialog just closes. A code already in
     * the list is refused before any change.
     */
    private fun updateChipCode(chip: ScannedChip, newChipCode: String): Boolean {
        if (newChipCode == chip.chipId) return true

        if (listManager.containsChip(listId, newChipCode)) {
            Toast.makeText(this, getString(R.string.chip_already_exists), Toast.LENGTH_SHORT).show()
            return false
        }

        val updated = listManager.changeChipId(listId, chip.chipId, newChipCode)
        if (updated) {
            loadChips()
            Toast.makeText(this, getString(R.string.chip_code_updated), Toast.LENGTH_SHORT).show()
        } else {
            Toast.makeText(this, getString(R.string.chip_update_error), Toast.LENGTH_SHORT).show()
        }
        return updated
    }
    
    
    /**
     * After each edit, a field whose text has reached maxLength passes focus to the next one. The
     * last field has no next field and only refreshes the preview. For example, typing a third
     * digit into the country field moves focus to the retag field. The length is not capped here.
     */
    private fun setupAutoNavigation(
        currentEdit: EditText,
        nextEdit: EditText?,
        maxLength: Int,
        updatePreview: () -> Unit
    ) {
        currentEdit.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                // Passer au champ suivant une fois la longueur atteinte
                if ((s?.length ?: 0) >= maxLength) {
                    nextEdit?.requestFocus()
                }
                updatePreview()
            }
        })
    }
    
    /**
     * Watcher that only refreshes the preview after each edit.
     */
    private fun createTextWatcher(updatePreview: () -> Unit): TextWatcher {
        return object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                updatePreview()
            }
        }
    }
    
    /**
     * Exactly 15 characters, all digits; for example a 14-digit or a 15-character code with a
     * letter is rejected.
     */
    private fun isValidChipCode(code: String): Boolean {
        return code.length == 15 && code.all { it.isDigit() }
    }
    
    /**
     * Ajoute manuellement une puce à la liste
     */
    private fun addManualChip(chipCode: String) {
        if (listManager.containsChip(listId, chipCode)) {
            Toast.makeText(this, getString(R.string.chip_already_exists), Toast.LENGTH_SHORT).show()
            return
        }
        if (chipList.isComplete) {
            Toast.makeText(this, getString(R.string.target_already_complete), Toast.LENGTH_SHORT).show()
            return
        }

        // Recorded before the add so handleProgressAfterAdd can tell whether this chip completed
        // the list or the first quay.
        val wasQuotaReached = chipList.quotaReached
        val previousQuay = chipList.activeQuayNumber
        val success = listManager.addManualChipToList(listId, chipCode)

        if (success) {
            loadChips()
            Toast.makeText(this, getString(R.string.chip_added_manually), Toast.LENGTH_SHORT).show()
            handleProgressAfterAdd(wasQuotaReached, previousQuay)
        } else {
            Toast.makeText(this, getString(R.string.chip_add_error), Toast.LENGTH_SHORT).show()
        }
    }
    
    /**
     * On lists with a target, only the last filled loop can be removed outright. Any other loop is
     * cleared into an empty slot, so later rows keep their positions and numbers. Lists without a
     * target always offer a plain delete.
     */
    private fun showRemoveChipDialog(chip: ScannedChip) {
        if (chipList.targetCount > 0) {
            val chipIndex = chipList.chips.indexOfFirst { it.chipId == chip.chipId }
            // Compared with the last non-empty row. For example, with rows A, empty, B, deleting B
            // removes it, while deleting A leaves an empty slot.
            val isLastLoop = chipIndex == chipList.chips.indexOfLast { !it.isEmptySlot }
            val actionRes = if (isLastLoop) {
                R.string.delete_last_loop_completely
            } else {
                R.string.empty_loop_keep_position
            }

            AlertDialog.Builder(this)
                .setTitle(getString(R.string.delete_chip_dialog_title))
                .setMessage(getString(R.string.empty_loop_dialog_message, chip.chipId))
                .setPositiveButton(getString(actionRes)) { _, _ ->
                    if (isLastLoop) {
                        removeChipCompletely(chip)
                    } else {
                        clearLoopKeepingPosition(chip)
                    }
                }
                .setNegativeButton(getString(R.string.button_cancel), null)
                .show()
            return
        }

        AlertDialog.Builder(this)
            .setTitle(getString(R.string.delete_chip_dialog_title))
            .setMessage(getString(R.string.delete_chip_dialog_message, chip.chipId))
            .setPositiveButton(getString(R.string.button_delete)) { _, _ ->
                removeChipCompletely(chip)
            }
            .setNegativeButton(getString(R.string.button_cancel), null)
            .show()
    }

    /**
     * Calls clearChipKeepingSlot; the screen refreshes only when the manager reports success.
     */
    private fun clearLoopKeepingPosition(chip: ScannedChip) {
        if (listManager.clearChipKeepingSlot(listId, chip.chipId)) {
            loadChips()
            Toast.makeText(this, getString(R.string.empty_loop_kept), Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Calls removeChipFromList; the screen refreshes only when the manager reports success.
     */
    private fun removeChipCompletely(chip: ScannedChip) {
        if (listManager.removeChipFromList(listId, chip.chipId)) {
            loadChips()
            Toast.makeText(this, getString(R.string.chip_deleted), Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Checks run in order: a complete list is refused; a sleeping reader is woken and the toggle
     * is retried later; a disconnected reader sends the user to MainActivity; a busy button
     * ignores the click. The button then shows LOADING and the opposite state is written. On
     * success, polling starts when turning on, and 500 ms later the reader's real state sets the
     * button. On failure, the state before the click is restored.
     */
    private fun toggleScanner() {
        if (chipList.isComplete) {
            Toast.makeText(this, getString(R.string.target_already_complete), Toast.LENGTH_SHORT).show()
            return
        }

        // The retry happens in onDeviceConnected, which sees pendingScannerActivationAfterWake and
        // calls this method again.
        if (bleManager.isSleeping()) {
            pendingScannerActivationAfterWake = true
            updateScannerButtonState(ScannerState.LOADING)
            isButtonEnabled = false
            Toast.makeText(this, getString(R.string.waking_reader), Toast.LENGTH_SHORT).show()
            bleManager.wakeSavedDevice()
            return
        }

        // Vérifier la connexion BLE
        if (!bleManager.isConnected()) {
            Toast.makeText(this, getString(R.string.garlezo_not_connected_for_scan), Toast.LENGTH_LONG).show()
            val intent = Intent(this, MainActivity::class.java)
            startActivity(intent)
            return
        }
        
        // Éviter les clics multiples pendant l'animation
        if (!isButtonEnabled) return
        
        // Déterminer le nouvel état (toggle intelligent)
        val newState = !isScannerOn
        
        // Animation immédiate pour feedback utilisateur
        animateButtonPress()
        updateScannerButtonState(ScannerState.LOADING)
        isButtonEnabled = false
        
        // Turning the scanner off drops any pending slot rescan.
        if (!newState) {
            pendingScanSlotId = null
        }

        // Envoyer la commande au device
        bleManager.writeReadingState(newState) { success ->
            if (success) {
                runOnUiThread {
                    if (newState) {
                        bleManager.startReadingStatePolling()
                    }
                    // Confirmation après délai court
                    Handler(Looper.getMainLooper()).postDelayed({
                        bleManager.readReadingState { actualState ->
                            runOnUiThread {
                                // If the reader's state cannot be read back, the requested state
                                // is assumed.
                                val confirmedState = actualState ?: newState
                                updateScannerButtonState(if (confirmedState) ScannerState.ON else ScannerState.OFF)
                            }
                        }
                    }, 500)
                }
            } else {
                runOnUiThread {
                    // Échec - remettre l'état précédent
                    if (newState) {
                        pendingScanSlotId = null
                    }
                    updateScannerButtonState(if (isScannerOn) ScannerState.ON else ScannerState.OFF)
                    val message = if (newState) R.string.scanner_error_start else R.string.scanner_error_stop
                    Toast.makeText(this, getString(message), Toast.LENGTH_SHORT).show()
                }
            }
        }
    }
    
    /**
     * Refuses a list with no rows, then offers saving through the system document picker or
     * sharing.
     */
    private fun exportList() {
        if (chipList.chips.isEmpty()) {
            Toast.makeText(this, getString(R.string.csv_empty_list), Toast.LENGTH_SHORT).show()
            return
        }
        
        // Menu avec options d'export
        AlertDialog.Builder(this)
            .setTitle(getString(R.string.export_list_dialog_title))
            .setMessage(getString(R.string.export_list_dialog_message))
            .setPositiveButton(getString(R.string.button_save_file)) { _, _ ->
                saveListAsCSV()
            }
            .setNegativeButton(getString(R.string.button_share)) { _, _ ->
                shareListAsCSV()
            }
            .setCancelable(true)
            .show()
    }

    /**
     * Proposes a file name made of the list name, an underscore and the creation date as
     * dd-MM-yyyy; the writing itself happens in createDocumentLauncher's callback.
     */
    private fun saveListAsCSV() {
        try {
            val dateFormat = SimpleDateFormat("dd-MM-yyyy", Locale.getDefault())
            val dateStr = dateFormat.format(chipList.createdAt)
            val fileName = "${chipList.name}_$dateStr.csv"
            
            createDocumentLauncher.launch(fileName)
            
        } catch (e: Exception) {
            Toast.makeText(this, getString(R.string.csv_export_error, e.message), Toast.LENGTH_LONG).show()
        }
    }
    
    /**
     * Writes the CSV into the app's external files folder Downloads, then shares it through
     * FileProvider. The authority string must match the provider declared for this package. The
     * read grant lets the chosen app open the content URI. Path separators in the list name are
     * replaced with underscores, so the name cannot point into a subfolder.
     */
    private fun shareListAsCSV() {
        try {
            val csvContent = chipList.toCsvString()
            val dateFormat = SimpleDateFormat("dd-MM-yyyy", Locale.getDefault())
            val dateStr = dateFormat.format(chipList.createdAt)
            val fileName = "${chipList.name.replace(File.separatorChar, '_')}_$dateStr.csv"
            
            // Sauvegarder dans le stockage externe propre à l'application
            val documentsDir = getExternalFilesDir("Downloads")
            if (documentsDir != null && !documentsDir.exists()) {
                documentsDir.mkdirs()
            }
            
            val csvFile = File(documentsDir, fileName)
            // writeText replaces any earlier export with the same name.
            csvFile.writeText(csvContent)
            
            // Créer l'URI avec FileProvider pour le partage
            val uri = FileProvider.getUriForFile(this, "$packageName.provider", csvFile)
            
            // Intent de partage
            val shareIntent = Intent(Intent.ACTION_SEND).apply {
                type = "text/csv"
                putExtra(Intent.EXTRA_STREAM, uri)
                putExtra(Intent.EXTRA_SUBJECT, "Export de la liste: ${chipList.name}")
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }
            
            startActivity(Intent.createChooser(shareIntent, getString(R.string.export_list_dialog_title)))
            
        } catch (e: Exception) {
            Toast.makeText(this, getString(R.string.general_error, e.message), Toast.LENGTH_LONG).show()
        }
    }
    
    
    // BLE Callbacks
    override fun onDataReceived(data: String) {
        runOnUiThread {
            val chipId = data.trim()
            if (listManager.containsChip(listId, chipId)) {
                Toast.makeText(this, getString(R.string.loop_already_in_list, chipId), Toast.LENGTH_SHORT).show()
                triggerDuplicateBuzzer()
                return@runOnUiThread
            }
            if (chipList.isComplete) {
                Toast.makeText(this, getString(R.string.target_already_complete), Toast.LENGTH_SHORT).show()
                return@runOnUiThread
            }

            val now = SystemClock.elapsedRealtime()
            if (lastAcceptedScanAt > 0 && now - lastAcceptedScanAt < MIN_SCAN_INTERVAL_MS) {
                Toast.makeText(this, getString(R.string.scan_too_fast), Toast.LENGTH_SHORT).show()
                return@runOnUiThread
            }

            val wasQuotaReached = chipList.quotaReached
            val previousQuay = chipList.activeQuayNumber
            // A pending rescan fills that empty slot; otherwise the chip is appended.
            val slotId = pendingScanSlotId
            val success = if (slotId != null) {
                listManager.fillEmptySlot(listId, slotId, chipId, isManualEntry = false)
            } else {
                listManager.addChipToList(listId, chipId)
            }

            if (success) {
                pendingScanSlotId = null
                lastAcceptedScanAt = now
                // Clearing the stored last scanned chip hides the add-last-scanned button on the
                // reload that follows.
                PreferenceManager.getInstance(this).clearLastScannedChip()
                loadChips()

                // Read after the reload, so it reflects where the chip sits in the saved list.
                val scanNumber = listManager.getChipPosition(listId, chipId)

                Toast.makeText(this, getString(R.string.scan_number_confirmation, scanNumber, chipId), Toast.LENGTH_SHORT).show()
                handleProgressAfterAdd(wasQuotaReached, previousQuay)
            } else {
                // The pending slot is dropped on failure too, so the next scan is appended rather
                // than retried on that slot.
                pendingScanSlotId = null
                Toast.makeText(this, getString(R.string.chip_add_error), Toast.LENGTH_SHORT).show()
            }
        }
    }

    /**
     * Plays a 600 ms tone and a vibration, with failures of either ignored. It turns the reader
     * off if it is reading, then shows a summary dialog with export and, when a broker is
     * configured, a send option.
     */
    private fun handleTargetCompleted() {
        try {
            if (toneGenerator == null) {
                toneGenerator = ToneGenerator(AudioManager.STREAM_MUSIC, 100)
            }
            toneGenerator?.startTone(ToneGenerator.TONE_PROP_ACK, 600)
            vibrateCompletion()
        } catch (e: Exception) {
            // Audio/haptic feedback failures are ignored.
        }

        // The button switches to OFF only when the write succeeds; otherwise isScannerOn keeps its
        // current value.
        if (isScannerOn) {
            bleManager.writeReadingState(false) { success ->
                runOnUiThread {
                    if (success) {
                        updateScannerButtonState(ScannerState.OFF)
                    }
                }
            }
        }

        val dialog = AlertDialog.Builder(this)
            .setTitle(getString(R.string.target_complete_title))
            .setMessage(getString(R.string.target_complete_dialog_message, chipList.totalTargetCount))
            .setPositiveButton(getString(R.string.button_export)) { _, _ ->
                exportList()
            }
            .setNegativeButton(getString(R.string.button_ok), null)

        if (MqttSettingsStore(this).load().isConfigured) {
            dialog.setNeutralButton(R.string.mqtt_send_button) { _, _ ->
                confirmMqttSend()
            }
        }

        dialog.show()
    }

    /**
     * Vibrates for 450 ms, using VibrationEffect from API 26 and the older call below that. It
     * does nothing when there is no vibrator service or no hardware.
     */
    private fun vibrateCompletion() {
        val vibrator = getSystemService(Context.VIBRATOR_SERVICE) as? Vibrator ?: return
        if (vibrator.hasVibrator()) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                vibrator.vibrate(VibrationEffect.createOneShot(450, VibrationEffect.DEFAULT_AMPLITUDE))
            } else {
                @Suppress("DEPRECATION")
                vibrator.vibrate(450)
            }
        }
    }

    /**
     * Compares the state before an add with the reloaded chipList. Completing the whole list takes
     * priority and returns early. Otherwise, on a two-quay list, moving the active quay from 1 to
     * 2 announces that the first quay is done.
     */
    private fun handleProgressAfterAdd(wasQuotaReached: Boolean, previousQuay: Int) {
        if (!wasQuotaReached && chipList.quotaReached) {
            handleTargetCompleted()
            return
        }

        if (chipList.quayCount == 2 && previousQuay == 1 && chipList.activeQuayNumber == 2) {
            handleFirstQuayCompleted()
        }
    }

    /**
     * Plays a 900 ms tone without vibration and turns the reader off if it is reading. The dialog
     * cannot be dismissed by back or outside taps, so the user must press OK.
     */
    private fun handleFirstQuayCompleted() {
        try {
            if (toneGenerator == null) {
                toneGenerator = ToneGenerator(AudioManager.STREAM_MUSIC, 100)
            }
            toneGenerator?.startTone(ToneGenerator.TONE_PROP_ACK, 900)
        } catch (e: Exception) {
            // Audio feedback failures are ignored.
        }

        if (isScannerOn) {
            bleManager.writeReadingState(false) { success ->
                runOnUiThread {
                    if (success) {
                        updateScannerButtonState(ScannerState.OFF)
                    }
                }
            }
        }

        AlertDialog.Builder(this)
            .setTitle(R.string.first_quay_complete_title)
            .setMessage(R.string.first_quay_complete_message)
            .setPositiveButton(R.string.button_ok, null)
            .setCancelable(false)
            .show()
    }

    
    /**
     * Visible only when a non-blank last scanned code exists that is not already in this list.
     */
    private fun updateLastScannedButton() {
        val preferenceManager = PreferenceManager.getInstance(this)
        val lastScanned = preferenceManager.getLastScannedChip()
        
        // Afficher le bouton seulement s'il y a une dernière puce scannée et qu'elle n'est pas déjà dans la liste
        val shouldShow = !lastScanned.isNullOrBlank() && 
                        !listManager.containsChip(listId, lastScanned)
        
        buttonAddLastScanned.visibility = if (shouldShow) View.VISIBLE else View.GONE
    }
    
    /**
     * Appends the stored last scanned code with the same completion handling as a live scan. Any
     * failure is reported as the code already being in the list, and the button visibility is then
     * re-evaluated.
     */
    private fun addLastScannedChipToList() {
        val preferenceManager = PreferenceManager.getInstance(this)
        val lastScanned = preferenceManager.getLastScannedChip() ?: return
        
        if (chipList.isComplete) {
            Toast.makeText(this, getString(R.string.target_already_complete), Toast.LENGTH_SHORT).show()
            return
        }

        val wasQuotaReached = chipList.quotaReached
        val previousQuay = chipList.activeQuayNumber
        val success = listManager.addChipToList(listId, lastScanned)
        
        if (success) {
            preferenceManager.clearLastScannedChip()
            loadChips()
            
            Toast.makeText(this, getString(R.string.last_scanned_added), Toast.LENGTH_SHORT).show()
            handleProgressAfterAdd(wasQuotaReached, previousQuay)
        } else {
            Toast.makeText(this, getString(R.string.loop_already_in_list, lastScanned), Toast.LENGTH_SHORT).show()
            updateLastScannedButton()
        }
    }
    
    companion object {
        /**
         * Minimum gap between two accepted scans in onDataReceived.
         */
        private const val MIN_SCAN_INTERVAL_MS = 800L
    }

    /**
     * Sends the reader's duplicate alert, whose result is only logged. It vibrates 0 ms wait, 120
     * on, 80 off, 120 on, with -1 meaning no repeat. It plays two 120 ms beeps 200 ms apart. A
     * missing vibration permission or audio failure is ignored.
     */
    private fun triggerDuplicateBuzzer() {
        bleManager.writeDuplicateAlert { success ->
            debugLog(if (success) "Duplicate alert sent to device" else "Failed to send duplicate alert to device")
        }

        try {
            val vibrator = getSystemService(Context.VIBRATOR_SERVICE) as? Vibrator
            if (vibrator != null && vibrator.hasVibrator()) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    vibrator.vibrate(
                        VibrationEffect.createWaveform(
                            longArrayOf(0, 120, 80, 120),
                            intArrayOf(0, VibrationEffect.DEFAULT_AMPLITUDE, 0, VibrationEffect.DEFAULT_AMPLITUDE),
                            -1
                        )
                    )
                } else {
                    @Suppress("DEPRECATION")
                    vibrator.vibrate(longArrayOf(0, 120, 80, 120), -1)
                }
            }
        } catch (e: SecurityException) {
            // Vibration not available, proceed with audio only.
        }

        try {
            if (toneGenerator == null) {
                toneGenerator = ToneGenerator(AudioManager.STREAM_MUSIC, 100)
            }

            toneGenerator?.startTone(ToneGenerator.TONE_PROP_BEEP, 120)

            // Remplacer le second bip éventuellement encore en attente
            buzzerToneRunnable?.let { buzzerHandler.removeCallbacks(it) }
            buzzerToneRunnable = Runnable {
                toneGenerator?.startTone(ToneGenerator.TONE_PROP_BEEP, 120)
            }
            // Non-null here because it was assigned on the line above.
            buzzerHandler.postDelayed(buzzerToneRunnable!!, 200)
        } catch (_: Exception) {
            // Audio feedback failed; ignore.
        }
    }

    /**
     * Writes to logcat at debug level under the activity's name as tag.
     */
    private fun debugLog(message: String) {
        android.util.Log.d("ListDetailActivity", message)
    }
    
    // Méthodes utilitaires pour gérer l'état intelligent du scanner
    fun updateScannerButtonState(state: ScannerState) {
        when (state) {
            ScannerState.OFF -> {
                buttonScanner.setImageResource(R.drawable.ic_antenna_off)
                buttonScanner.setBackgroundResource(R.drawable.scanner_button_modern_off)
                buttonScanner.isEnabled = !chipList.isComplete
                isScannerOn = false
                isButtonEnabled = true
            }
            ScannerState.ON -> {
                buttonScanner.setImageResource(R.drawable.antenna_pulse_animation)
                buttonScanner.setBackgroundResource(R.drawable.scanner_button_modern_on)
                buttonScanner.isEnabled = !chipList.isComplete
                isScannerOn = true
                isButtonEnabled = true
                // Démarrer l'animation AnimatedVectorDrawable
                (buttonScanner.drawable as? AnimatedVectorDrawable)?.start()
            }
            ScannerState.LOADING -> {
                buttonScanner.setImageResource(R.drawable.ic_antenna_off)
                buttonScanner.setBackgroundResource(R.drawable.scanner_button_modern_loading)
                buttonScanner.isEnabled = false
                isButtonEnabled = false
            }
        }
    }
    
    // Animation de pression du bouton (fondu entrant puis sortant)
    private fun animateButtonPress() {
        val pressAnimation = AnimationUtils.loadAnimation(this, android.R.anim.fade_in).apply {
            duration = 100
        }
        val releaseAnimation = AnimationUtils.loadAnimation(this, android.R.anim.fade_out).apply {
            duration = 100
        }
        
        pressAnimation.setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationStart(animation: Animation?) {}
            override fun onAnimationEnd(animation: Animation?) {
                buttonScanner.startAnimation(releaseAnimation)
            }
            override fun onAnimationRepeat(animation: Animation?) {}
        })
        
        buttonScanner.startAnimation(pressAnimation)
    }
    
    // Animation de changement d'état
    private fun animateStateChange() {
        buttonScanner.animate()
            .alpha(0.8f)
            .setDuration(100)
            .withEndAction {
                buttonScanner.animate()
                    .alpha(1.0f)
                    .setDuration(100)
                    .start()
            }
            .start()
    }
    
    // Vérification de l'état réel du scanner sur le device
    private fun forceStateCheck() {
        if (bleManager.isConnected()) {
            bleManager.readReadingState { actualState ->
                runOnUiThread {
                    if (actualState != null && actualState != isScannerOn) {
                        // État incorrect détecté - corriger
                        updateScannerButtonState(if (actualState) ScannerState.ON else ScannerState.OFF)
                        Toast.makeText(this, getString(R.string.scanner_sync_message), Toast.LENGTH_SHORT).show()
                    }
                }
            }
        }
    }

    // BLE Callbacks
    override fun onDeviceDiscovered(device: BluetoothDevice, rssi: Int) {}
    
    /**
     * Acts only when a wake was requested from toggleScanner. After 1200 ms it checks that the
     * flag is still set and the reader still connected, clears the flag, and re-enables the button
     * so the busy check in toggleScanner lets the retry through.
     */
    override fun onDeviceConnected(device: BluetoothDevice) {
        runOnUiThread {
            if (pendingScannerActivationAfterWake) {
                Handler(Looper.getMainLooper()).postDelayed({
                    if (pendingScannerActivationAfterWake && bleManager.isConnected()) {
                        pendingScannerActivationAfterWake = false
                        isButtonEnabled = true
                        toggleScanner()
                    }
                }, 1_200L)
            }
        }
    }
    
    /**
     * Resets the button only when the disconnect is the reader going to sleep; other disconnects
     * leave the displayed state as is.
     */
    override fun onDeviceDisconnected() {
        runOnUiThread {
            if (bleManager.isSleeping()) {
                isScannerOn = false
                isButtonEnabled = true
                updateScannerButtonState(ScannerState.OFF)
            }
        }
    }
    
    /**
     * A reader that starts reading on a complete list is told to stop and the button is shown OFF.
     * Otherwise an outside change of state plays the press animation and updates the button after
     * 250 ms.
     */
    override fun onReadingStateChanged(isOn: Boolean) {
        runOnUiThread {
            if (chipList.isComplete && isOn) {
                bleManager.writeReadingState(false) { }
                updateScannerButtonState(ScannerState.OFF)
                return@runOnUiThread
            }

            // Synchroniser l'état si changé par le device
            if (isOn != isScannerOn) {
                // Animation de transition pour changement externe
                animateButtonPress()
                Handler(Looper.getMainLooper()).postDelayed({
                    updateScannerButtonState(if (isOn) ScannerState.ON else ScannerState.OFF)
                }, 250)
            }
        }
    }
    
    /**
     * Errors are shown only when shouldShowBleErrorToast accepts them.
     */
    override fun onError(error: String) {
        runOnUiThread {
            // N'afficher que les vraies erreurs BLE
            if (shouldShowBleErrorToast(error)) {
                Toast.makeText(this, error, Toast.LENGTH_SHORT).show()
            }
        }
    }

    /**
     * Only messages containing BLE in any case are shown. A number at the end of the message is
     * taken as the code. For example, "BLE error 8" is hidden, "BLE error 133" is shown, and a
     * message with no trailing number gives a null code and is shown.
     */
    private fun shouldShowBleErrorToast(error: String): Boolean {
        if (!error.contains("BLE", ignoreCase = true)) return false

        val codeMatch = Regex("(\\d+)\\s*$").find(error)
        val code = codeMatch?.groupValues?.get(1)?.toIntOrNull()

        // Ignorer les codes d'erreur 8 et 19
        return code != 8 && code != 19
    }
    
    /**
     * The remaining reader callbacks have no effect on this screen.
     */
    override fun onBatteryLevelChanged(level: Int) {}
    override fun onFirmwareVersionReceived(version: String) {}
    override fun onScanCompleted() {}
    override fun onConnectionStateChanged(newState: BleManager.ConnectionState) {}
    override fun onAutoReconnectionStarted() {}
    override fun onAutoReconnectionProgress(attempt: Int) {}
    override fun onDebugMessage(message: String) {}
    
    /**
     * Adapter pour les puces scannées
     */
    private class ScannedChipAdapter(
        private val onChipClick: (ScannedChip) -> Unit
    ) : RecyclerView.Adapter<ScannedChipAdapter.ViewHolder>() {

        /**
         * Rows currently displayed, in order.
         */
        private var chips = listOf<ScannedChip>()
        /**
         * Maps each row key to its 1-based position within its quay.
         */
        private var scanNumbers = mapOf<String, Int>()
        /**
         * True when any row belongs to quay 2, turning on the quay headers.
         */
        private var showQuaySeparators = false
        
        /**
         * groupBy keeps quays in the order they first appear, and each quay is numbered from 1.
         * For example, quay 1 rows A and B followed by quay 2 row C give A 1, B 2, C 1. Empty
         * slots are keyed by their slot id and filled rows by chip code. The full
         * notifyDataSetChanged rebinds every row.
         */
        fun updateChips(newChips: List<ScannedChip>, allChips: List<ScannedChip>) {
            chips = newChips
            scanNumbers = allChips
                .groupBy { it.quayNumber }
                .values
                .flatMap { quayChips ->
                    quayChips.mapIndexed { index, chip -> chip.adapterKey() to index + 1 }
                }
                .toMap()
            showQuaySeparators = allChips.any { it.quayNumber == 2 }
            notifyDataSetChanged()
        }
        
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.item_scanned_chip, parent, false)
            return ViewHolder(view)
        }
        
        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            val chip = chips[position]
            // Falls back to the adapter position plus one when the row's key is not in the
            // numbering map.
            val scanNumber = scanNumbers[chip.adapterKey()] ?: position + 1
            // A header is drawn above the first row and above each row whose quay differs from the
            // row before it.
            val showQuaySeparator = showQuaySeparators &&
                    (position == 0 || chips[position - 1].quayNumber != chip.quayNumber)
            holder.bind(chip, scanNumber, showQuaySeparator, onChipClick)
        }
        
        override fun getItemCount(): Int = chips.size

        /**
         * Empty slots have no usable chip code, so their slot id serves as the key.
         */
        private fun ScannedChip.adapterKey(): String = emptySlotId ?: chipId
        
        class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            private val textViewChipId: TextView = itemView.findViewById(R.id.textViewChipId)
            private val textViewScanNumber: TextView = itemView.findViewById(R.id.textViewScanNumber)
            private val textViewTimestamp: TextView = itemView.findViewById(R.id.textViewTimestamp)
            private val textViewQuaySeparator: TextView = itemView.findViewById(R.id.textViewQuaySeparator)
            private val iconCommented: ImageView = itemView.findViewById(R.id.iconCommented)

            /**
             * Both branches set every view's text, colour, tint and icon, because a recycled
             * holder may last have shown the other kind of row. The click listener is rebound each
             * time so it refers to the chip now in this holder.
             */
            fun bind(chip: ScannedChip, scanNumber: Int, showQuaySeparator: Boolean, onChipClick: (ScannedChip) -> Unit) {
                val context = itemView.context
                val chipLabel = context.getString(R.string.chip_label)
                textViewScanNumber.text = scanNumber.toString()
                textViewQuaySeparator.visibility = if (showQuaySeparator) View.VISIBLE else View.GONE
                // The header text is set even when hidden, so it is already correct when shown.
                textViewQuaySeparator.text = context.getString(R.string.quay_separator, chip.quayNumber)
                
                if (chip.isEmptySlot) {
                    itemView.backgroundTintList = ColorStateList.valueOf(
                        context.getColor(R.color.sheep_cream)
                    )
                    textViewChipId.text = context.getString(R.string.empty_slot_title)
                    textViewTimestamp.text = context.getString(
                        R.string.empty_slot_action_quay,
                        chip.quayNumber
                    )
                    textViewChipId.setTextColor(context.getColor(R.color.text_secondary))
                    iconCommented.visibility = View.GONE
                } else {
                    itemView.backgroundTintList = ColorStateList.valueOf(
                        context.getColor(R.color.white)
                    )
                    textViewChipId.text = "$chipLabel ${chip.chipId}"
                    textViewChipId.setTextColor(context.getColor(R.color.text_primary))
                    textViewTimestamp.text = context.getString(
                        R.string.chip_scanned_at_quay,
                        chip.quayNumber,
                        chip.getSourceTypeLabel(context),
                        chip.getFormattedTimestamp()
                    )
                    // The comment icon appears only when the comment has non-whitespace text.
                    iconCommented.visibility = if (chip.comment.isBlank()) View.GONE else View.VISIBLE
                }
                
                itemView.setOnClickListener {
                    onChipClick(chip)
                }
            }
        }
    }
}
