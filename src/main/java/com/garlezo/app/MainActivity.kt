/*
 * Main screen of the app. It applies the saved language, asks for the missing BLE permissions,
 * then gets the BleManager and either asks for Bluetooth to be turned on, starts automatic
 * reconnection to a saved Garlezo, or sends the user to device selection. The activity receives BLE
 * events as the BleManager callback. It registers in initializeBluetooth and onResume and
 * unregisters in onPause, so events reach it only while it is in front. updateUI picks one screen
 * state: connected, sleeping or loading. The show* methods then set every view that state needs.
 */
package com.garlezo.app

import android.animation.ValueAnimator
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.drawable.AnimatedVectorDrawable
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.InputType
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.Button
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.Switch
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import com.garlezo.app.databinding.ActivityMainBinding
import com.garlezo.app.mqtt.MqttSettings
import com.garlezo.app.mqtt.MqttSettingsStore
import com.garlezo.app.utils.PermissionHelper
import kotlin.jvm.internal.Ref

/**
 * Every BleManager.BleCallback override wraps its body in runOnUiThread, so each one can safely
 * change views and the flags below whatever thread BleManager calls it from.
 * Every override that touches views wraps its work in runOnUiThread, so views are only updated on
 * the main thread whichever thread delivers the callback.
 * Implements BleManager.BleCallback so the manager can report events back to this activity, which
 * also owns the settings dialog and its lifetime.
 * Implements BleManager.BleCallback, so an instance of this activity can be handed to BleManager
 * as its callback.
 */
class MainActivity : AppCompatActivity(), BleManager.BleCallback {

    companion object {
        private const val TAG = "MainActivity"
    }

    // State management for scanner button
    /**
     * Enum for scanner state.
     */
    enum class ScannerState {
        OFF,    // Scanner is off, button shows normal state
        ON,     // Scanner is on, button shows active state
        /**
         * LOADING is shown while a command is in flight and the toggle button is disabled.
         */
        LOADING // Scanner is connecting/starting up, button shows loading state
    }

    private lateinit var binding: ActivityMainBinding
    /**
     * lateinit with no initializer here; the settings method checks isInitialized first, so an
     * early call returns instead of throwing UninitializedPropertyAccessException.
     * Must be assigned before either read helper runs, because accessing a lateinit property
     * before that throws UninitializedPropertyAccessException.
     * Assigned after construction; toggleScanner checks isInitialized before touching it, while
     * the settings handler reaches it through the activity with no such check.
     */
    private lateinit var bleManager: BleManager
    /**
     * Shared by both naming-prompt methods, so only one naming dialog appears per connection.
     * onDeviceDisconnected resets it, which lets the prompt show again on the next connection.
     */
    private var hasPromptedForNameThisSession = false
    /**
     * When true, onPause leaves this activity as the BleManager callback instead of clearing it.
     * onResume always resets it to false.
     * Every path to DeviceSelectionActivity sets this. Once it is true, any later
     * goToDeviceSelection call on this instance returns without starting a second activity.
     */
    private var isNavigatingToDeviceSelection = false // Prevent duplicate navigation

    // Scanner state
    /**
     * Last reading state applied to the button; each incoming notification is compared against it
     * to decide whether to animate.
     * Holds the last known device state. It can differ from scannerState while the button shows
     * LOADING.
     */
    private var isScannerOn = false
    /**
     * When true, the next onDeviceConnected starts the scanner through toggleScanner after a
     * delay. The delayed block clears it first, so one reconnect triggers at most one toggle.
     * Set by toggleScanner when the device is asleep, to record that the user pressed the scanner
     * button and the device was woken first.
     */
    private var pendingScannerActivationAfterWake = false

    // Button enabled state (prevents double press)
    /**
     * Kept in step with binding.buttonScanner.isEnabled; both are set back to true together when a
     * LOADING state is cleared.
     * Kept equal to binding.buttonScanner.isEnabled by setScannerState. It is false only in
     * LOADING.
     */
    private var isButtonEnabled = true
    /**
     * Starts as OFF. onDeviceDisconnected forces it back to OFF when the device disconnected while
     * sleeping.
     * Visual state of the scanner button, changed only through setScannerState; LOADING is cleared
     * when the next reading-state notification arrives.
     */
    private var scannerState = ScannerState.OFF

    fun debugLog(message: String) {
        Log.d(TAG, message)
    }

    /**
     * Gives visible feedback for a new reading. The box grows to 1.06x over 90 ms and shrinks back
     * over 220 ms. At the same time its background fades from the flash colour to cream over 520
     * ms.
     */
    private fun animateLastScannedFlash() {
        val normalColor = ContextCompat.getColor(this, R.color.sheep_cream)
        val flashColor = ContextCompat.getColor(this, R.color.last_scanned_flash)
        val box = binding.textViewLastData

        // The background is read as a colour only when it is a ColorDrawable, otherwise the value
        // is null. A leftover tint from an earlier flash is reset to cream.
        val currentColor = (box.background as? ColorDrawable)?.color
        if (currentColor != null && currentColor != normalColor) {
            box.setBackgroundColor(normalColor)
        }

        // Cancels any running scale animation and restores scale and alpha to 1. Without this,
        // quick repeated scans would start from a half-scaled size and the sizes would pile up.
        box.animate().cancel()
        box.scaleX = 1f
        box.scaleY = 1f
        box.alpha = 1f

        box.animate()
            .scaleX(1.06f)
            .scaleY(1.06f)
            .alpha(0.98f)
            .setDuration(90)
            .withEndAction {
                // The second phase starts only when the first one ends, which gives the two-step
                // pulse.
                box.animate()
                    .scaleX(1f)
                    .scaleY(1f)
                    .alpha(1f)
                    .setDuration(220)
                    .start()
            }
            .start()

        // Blends from the flash colour to normalColor in ARGB and sets the background on every
        // frame. It ends on cream, so the box returns to its normal look.
        ValueAnimator.ofArgb(flashColor, normalColor).apply {
            duration = 520
            addUpdateListener { animator ->
                box.setBackgroundColor(animator.animatedValue as Int)
            }
            start()
        }
    }

    /**
     * Registered as a property because activity-result launchers must be created before the
     * activity is started. If the user refuses, nothing more happens.
     */
    private val enableBluetoothLauncher: ActivityResultLauncher<Intent> = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        if (result.resultCode == RESULT_OK) {
            // Démarrer la reconnexion automatique au lieu du scan
            startAutoReconnection()
        }
    }

    private val requestPermissionLauncher: ActivityResultLauncher<Array<String>> = registerForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { permissions ->
        val allGranted = permissions.values.all { it }
        if (allGranted) {
            initializeBluetooth()
        }
    }

    
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val pm = PreferenceManager.getInstance(this)
        val lang = pm.getSavedLanguage()
        // The language is applied before the layout is inflated, so any locale change is in place
        // when the views and strings load.
        LanguageManager.applyLanguage(this, lang)
        
        binding = ActivityMainBinding.inflate(layoutInflater)
        setContentView(binding.root)
        
        // setupUI must run before checkPermissions. That call may reach initializeBluetooth and
        // showLoadingState, which both use binding.
        setupUI()
        checkPermissions()
    }
    
    private fun setupUI() {
        binding.buttonSettings.setOnClickListener {
            showSettingsMenuDialog()
        }
        
        binding.buttonLists.setOnClickListener {
            // Démarrer l'activity de listes
            val intent = Intent(this, ListActivity::class.java)
            startActivity(intent)
        }
        
        binding.buttonScanner.setOnClickListener {
            toggleScanner()
        }

        // Looked up by id with a safe call, so a layout without this button is tolerated.
        findViewById<View>(R.id.buttonForgetGarlezo)?.setOnClickListener {
            forgetGarlezo()
        }
        
        // Initialiser l'interface selon l'état actuel
        showLoadingState()
        
        // Mettre à jour l'état du bouton si l'appareil est connecté
        updateScannerButton()
    }
    
    override fun onResume() {
        super.onResume()
        debugLog("onResume called")
        isNavigatingToDeviceSelection = false
        // The isInitialized guard is needed because bleManager is assigned only after the
        // permissions are granted. The callback is set again here because onPause may have cleared
        // it.
        if (::bleManager.isInitialized) {
            bleManager.setCallback(this)
            if (bleManager.isConnected()) {
                debugLog("Already connected in onResume - keeping current battery and firmware values")
            }
        }
        // If this runs before the permissions are granted, bleManager is not initialized and
        // updateUI goes to device selection.
        updateUI()
    }
    
    private fun checkPermissions() {
        // Only the missing permissions are requested. The answer comes back through
        // requestPermissionLauncher.
        val missingPermissions = PermissionHelper.missingBlePermissions(this)
        if (missingPermissions.isNotEmpty()) {
            requestPermissionLauncher.launch(missingPermissions.toTypedArray())
        } else {
            initializeBluetooth()
        }
    }
    
    override fun onPause() {
        super.onPause()
        // Se désabonner du callback
        if (::bleManager.isInitialized && !isNavigatingToDeviceSelection) {
            bleManager.setCallback(null)
        }
    }
    
    /**
     * Registers the callback before any connection attempt, so early events reach this activity.
     */
    private fun initializeBluetooth() {
        bleManager = BleManager.getInstance(this)
        bleManager.setCallback(this)
        
        if (!bleManager.isBluetoothEnabled()) {
            val enableBtIntent = Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE)
            // The enable request is launched only when canConnectBle allows it. Otherwise no
            // dialog appears and the flow stops.
            if (PermissionHelper.canConnectBle(this)) {
                enableBluetoothLauncher.launch(enableBtIntent)
            }
        } else {
            // Bluetooth activé
            debugLog("Affichage de l'état de chargement...")
            showLoadingState()
            
            if (bleManager.hasSavedGarlezo()) {
                debugLog("Garlezo sauvegardé trouvé, tentative de reconnexion automatique...")
                bleManager.startAutoReconnection()
            } else {
                debugLog("Aucun Garlezo sauvegardé, délai avant redirection vers la sélection...")
                // The connection is checked again when the 2000 ms delay ends. A connection made
                // during the delay therefore stops the redirect.
                Handler(Looper.getMainLooper()).postDelayed({
                    if (!bleManager.isConnected()) {
                        debugLog("Aucune connexion après délai, redirection vers la sélection...")
                        goToDeviceSelection()
                    }
                }, 2000) // 2 secondes
            }
        }
    }
    
    private fun connectToDevice(device: BluetoothDevice) {
        bleManager.connectToDevice(device)
    }
    
    private fun updateUI() {
        // Order of priority: connected, then sleeping, then saved Garlezo, then redirect. Example:
        // not connected, not sleeping, with a saved Garlezo, gives the loading state.
        val isConnected = ::bleManager.isInitialized && bleManager.isConnected()
        if (isConnected) {
            showConnectedState()
        } else {
            // Déterminer l'état approprié au retour sur l'activité
            if (::bleManager.isInitialized && bleManager.isSleeping()) {
                showSleepingState()
            } else if (::bleManager.isInitialized && bleManager.hasSavedGarlezo()) {
                // Il y a un Garlezo sauvegardé, garder l'interface de chargement
                showLoadingState()
            } else {
            // Aucun Garlezo sauvegardé et pas connecté, aller à la sélection
            goToDeviceSelection()
            }
        }
    }
    
    /**
     * Waiting state. The status line shows disconnected, battery and firmware are hidden, and the
     * scan area, scanner and settings are turned off. Lists and Forget stay available.
     */
    private fun showLoadingState() {
        // Afficher la section d'informations
        binding.layoutConnectedInfo.visibility = View.VISIBLE
        binding.layoutConnectedInfo.alpha = 1f
        
        // Cacher les informations batterie et firmware complètement
        findViewById<View>(R.id.textViewBatteryLevel)?.visibility = View.GONE
        findViewById<View>(R.id.textViewFirmwareVersion)?.visibility = View.GONE
        
        // Remettre le statut principal
        findViewById<TextView>(R.id.textViewConnectionStatus)?.text = getString(R.string.connection_status_disconnected)
        findViewById<TextView>(R.id.textViewConnectionStatus)?.alpha = 1f
        findViewById<TextView>(R.id.textViewConnectionStatus)?.setTextColor(
            ContextCompat.getColor(this, R.color.primary)
        )
        
        val scanArea = findViewById<View>(R.id.layoutScanArea)
        scanArea?.alpha = 0.5f
        // The hierarchy is disabled recursively because disabling a parent in Android does not
        // disable its children.
        scanArea?.let { disableViewHierarchy(it) }
        
        // Remettre la couleur normale pour "Lecture..."
        findViewById<TextView>(R.id.textViewLastData)?.setTextColor(
            ContextCompat.getColor(this, R.color.primary)
        )

        // Dimmed and disabled together, so the button both looks and is inactive.
        binding.buttonScanner.alpha = 0.5f
        binding.buttonScanner.isEnabled = false
        binding.buttonScanner.setBackgroundResource(R.drawable.scanner_button_disabled)
        
        // Afficher un indicateur de chargement et désactiver le bouton settings
        findViewById<View>(R.id.layoutLoading)?.visibility = View.VISIBLE
        // Montrer le bouton secondaire Oublier
        findViewById<View>(R.id.buttonForgetGarlezo)?.visibility = View.VISIBLE
        
        // Tells the user to turn the reader on while the app waits for it.
        binding.textViewLoadingMessage.text = getString(R.string.turn_on_device)
        
        // Désactiver le bouton settings pendant la recherche
        binding.buttonSettings.isEnabled = false
        binding.buttonSettings.alpha = 0.5f
        
        // Garder le bouton Liste actif pour permettre d'accéder aux fonctions principales
        binding.buttonLists.isEnabled = true
        binding.buttonLists.alpha = 1f
    }

    /**
     * The reader is known but asleep. Battery and firmware are shown again and the scan area is
     * turned back on. The scanner button is active with the antenna-off icon, and its description
     * asks the user to wake the reader. Settings stays disabled.
     */
    private fun showSleepingState() {
        findViewById<View>(R.id.layoutLoading)?.visibility = View.GONE

        binding.layoutConnectedInfo.visibility = View.VISIBLE
        binding.layoutConnectedInfo.alpha = 1f

        val status = findViewById<TextView>(R.id.textViewConnectionStatus)
        status?.text = getString(R.string.connection_status_sleeping)
        status?.alpha = 1f
        status?.setTextColor(ContextCompat.getColor(this, R.color.text_secondary))

        findViewById<View>(R.id.textViewBatteryLevel)?.visibility = View.VISIBLE
        findViewById<View>(R.id.textViewFirmwareVersion)?.visibility = View.VISIBLE

        // Undoes the dimming and recursive disabling done by showLoadingState.
        val scanArea = findViewById<View>(R.id.layoutScanArea)
        scanArea?.alpha = 1f
        scanArea?.let { enableViewHierarchy(it) }

        binding.buttonScanner.alpha = 1f
        binding.buttonScanner.isEnabled = true
        binding.buttonScanner.setImageResource(R.drawable.ic_antenna_off)
        binding.buttonScanner.setBackgroundResource(R.drawable.scanner_button_modern_off)
        binding.buttonScanner.contentDescription = getString(R.string.wake_reader_to_scan)

        binding.buttonSettings.isEnabled = false
        binding.buttonSettings.alpha = 0.5f

        binding.buttonLists.isEnabled = true
        binding.buttonLists.alpha = 1f

        findViewById<View>(R.id.buttonForgetGarlezo)?.visibility = View.VISIBLE
    }

    /**
     * Depth-first. It disables the view itself, then each child in index order, reaching nested
     * groups at any depth.
     */
    private fun disableViewHierarchy(view: View) {
        view.isEnabled = false
        if (view is ViewGroup) {
            for (i in 0 until view.childCount) {
                disableViewHierarchy(view.getChildAt(i))
            }
        }

    }

    /*
     * Shows the live state of a connected Garlezo over BLE and routes the user to
     * DeviceSelectionActivity when the device is forgotten or disconnected. As BleManager's callback,
     * it receives connection, data and error events, possibly off the main thread, and moves each onto
     * the UI thread before touching views or flags. The fields below are shared by those callbacks and
     * the click handlers: they stop navigation from running twice, limit the naming dialog to once per
     * connection, and start the scanner after a reconnect. bleManager is lateinit, so most methods
     * check isInitialized before using it.
     */
    /**
     * Walks the tree depth-first. Setting isEnabled on a ViewGroup does not change its children,
     * so every descendant has to be enabled one by one.
     */
    private fun enableViewHierarchy(v: View) {
        v.isEnabled = true
        if (v is ViewGroup) {
            for (i in 0 until v.childCount) {
                enableViewHierarchy(v.getChildAt(i))
            }
        }
    }

    /**
     * Stops reconnection and scanning before disconnectAndForget, so neither is left running
     * against the device being dropped. Navigation still happens when bleManager was never
     * initialized.
     */
    private fun forgetGarlezo() {
        // Delegate to BLE manager to clear saved device and reset statuses
        debugLog("Forgetting Garlezo device")
        if (::bleManager.isInitialized) {
            bleManager.stopAutoReconnection()
            bleManager.stopScan()
            bleManager.disconnectAndForget()
        }
        // Navigate to selection screen
        goToDeviceSelection(closeCurrent = true)
    }

    private fun goToDeviceSelection(closeCurrent: Boolean = false) {
        // Prevent duplicate navigation
        if (isNavigatingToDeviceSelection) {
            debugLog("Already navigating to DeviceSelectionActivity, ignoring duplicate request")
            return
        }
        
        isNavigatingToDeviceSelection = true
        debugLog("Navigating to DeviceSelectionActivity")
        
        val intent = Intent(this, DeviceSelectionActivity::class.java)
        // With CLEAR_TOP and SINGLE_TOP, an instance of DeviceSelectionActivity already in the
        // task is brought forward, the activities above it are cleared, and it gets the intent in
        // onNewIntent instead of a new instance being created.
        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
        startActivity(intent)
        // Only forgetGarlezo passes true. The default call leaves this activity in the back stack
        // under the selection screen.
        if (closeCurrent) {
            finish()
        }
    }

    /**
     * Resets every visual that may have been dimmed or hidden while disconnected or loading: alpha
     * goes back to 1.0 and the enabled state is restored on the info area, scan area and buttons.
     * It then wires the disconnect click and, if bleManager exists, shows the device name, may
     * prompt for a name and reads the scanner state.
     */
    private fun showConnectedState() {
        // Hide loading state
        findViewById<View>(R.id.layoutLoading)?.visibility = View.GONE
        findViewById<View>(R.id.buttonForgetGarlezo)?.visibility = View.GONE
        
        // Show connection status clearly
        findViewById<TextView>(R.id.textViewConnectionStatus)?.text = getString(R.string.connection_status_connected)
        findViewById<TextView>(R.id.textViewConnectionStatus)?.alpha = 1.0f
        findViewById<TextView>(R.id.textViewConnectionStatus)?.setTextColor(
            ContextCompat.getColor(this, R.color.accent)
        )
        
        // Bring back the battery and firmware texts
        findViewById<View>(R.id.textViewBatteryLevel)?.visibility = View.VISIBLE
        findViewById<View>(R.id.textViewFirmwareVersion)?.visibility = View.VISIBLE
        
        // Enable all content after connected - FULLY brighten with explicit values
        binding.layoutConnectedInfo.alpha = 1.0f
        enableViewHierarchy(binding.layoutConnectedInfo)
        // Ensure children in the layout are also re-enabled
        findViewById<View>(R.id.layoutScanArea)?.let { 
            it.alpha = 1.0f
            enableViewHierarchy(it)
        }
        findViewById<TextView>(R.id.textViewLastData)?.setTextColor(
            ContextCompat.getColor(this, R.color.accent)
        )
        
        // Explicitly brighten the scanner button to match loading state
        binding.buttonScanner.alpha = 1.0f
        binding.buttonScanner.isEnabled = true
        binding.buttonScanner.setBackgroundResource(R.drawable.scanner_button_modern_off)
        binding.buttonScanner.contentDescription = getString(R.string.scanner_button_description)
        
        // Explicitly brighten the buttons - FULLY brighten with explicit values
        binding.buttonSettings.isEnabled = true
        binding.buttonSettings.alpha = 1.0f
        binding.buttonLists.isEnabled = true
        binding.buttonLists.alpha = 1.0f
        
        // Enable clicking on connection status to show the disconnect dialog
        setupConnectionClickListener()
        
        // Update connected device name if available
        if (::bleManager.isInitialized) {
            // The address can be null. The naming prompt returns early on a null or blank address,
            // so in that case only the display text is set.
            val mac = bleManager.getConnectedGarlezoDeviceAddress()
            binding.textViewConnectedDevice.text = getDisplayNameForMac(mac)
            // Proactively prompt for name if missing
            maybePromptForDeviceNameIfNeeded(mac)
            
            // Runs last, after the button was reset to its "off" background above. Any state it
            // reads therefore overrides that default.
            readInitialScannerState()
        }
    }

    private fun startAutoReconnection() {
        // Delegate to BLE manager to start auto-reconnection
        if (::bleManager.isInitialized) {
            bleManager.startAutoReconnection()
        }
    }

    /**
     * Unlike goToDeviceSelection, this adds no intent flags and never calls finish(), so this
     * activity stays underneath. It sets the navigation flag directly without checking it first.
     */
    private fun changeGarlezoDevice() {
        isNavigatingToDeviceSelection = true
        val intent = Intent(this, DeviceSelectionActivity::class.java)
        startActivity(intent)
    }
    
    /**
     * Set up click listener on the "Connected to" section to show the disconnect dialog
     */
    private fun setupConnectionClickListener() {
        // The listener is attached inside post, so it runs after layout. Each call to
        // showConnectedState replaces the previous listener on the same row instead of stacking a
        // new one.
        binding.layoutConnectedInfo.post {
            // Use post to ensure getChildAt(0) is attached when the layout is laid out
            val connectedRow = binding.layoutConnectedInfo.getChildAt(0) as? LinearLayout
            connectedRow?.setOnClickListener {
                // Add visual feedback
                connectedRow.animate()
                    .alpha(0.6f)
                    .setDuration(100)
                    .withEndAction {
                        connectedRow.animate()
                            .alpha(1.0f)
                            .setDuration(100)
                            .start()
                    }
                    .start()
                
                // If connected, show disconnect dialog
                showDisconnectDialog()
            }
            connectedRow?.isClickable = true
        }
    }
    
    /**
     * Show a dialog giving the option to disconnect from the device.
     */
    private fun showDisconnectDialog() {
        // Taps while disconnected do nothing, so the dialog only offers disconnecting from a live
        // connection.
        if (!::bleManager.isInitialized || !bleManager.isConnected()) return

        AlertDialog.Builder(this)
            .setTitle(getString(R.string.disconnect_title))
            .setMessage(getString(R.string.disconnect_message))
            .setPositiveButton(getString(R.string.disconnect_confirm)) { _, _ ->
                disconnectAndGoToSelection()
            }
            .setNegativeButton(getString(R.string.button_cancel), null)
            .show()
    }
    
    /**
     * Disconnect from device and navigate to device selection screen.
     */
    private fun disconnectAndGoToSelection() {
        if (!::bleManager.isInitialized) return
        
        // The device is forgotten before navigating. This activity is not finished, so it stays in
        // the back stack.
        bleManager.disconnectAndForget()
        
        isNavigatingToDeviceSelection = true
        val intent = Intent(this, DeviceSelectionActivity::class.java)
        startActivity(intent)
    }
    
    // ==================== BLE Callbacks ====================
    
    override fun onDeviceDiscovered(device: BluetoothDevice, rssi: Int) {
        // The runOnUiThread block is empty, so discoveries cause no visible change on this screen.
        runOnUiThread {
            // Device discovery callback
            // UI updates can be added here if needed
        }
    }
    
    override fun onDeviceConnected(device: BluetoothDevice) {
        runOnUiThread {
            updateUI()
            // Prompt to name the Garlezo if missing
            maybePromptForDeviceName(device)
            // Rely on BleManager to read battery and firmware after service discovery
            debugLog("Device connected - relying on BleManager service discovery reads for battery and firmware")
            
            // If we were waiting for reconnect to start scanner, do it now
            if (pendingScannerActivationAfterWake) {
                // Add a small delay to allow scanner characteristic to become ready
                Handler(Looper.getMainLooper()).postDelayed({
                    if (pendingScannerActivationAfterWake && bleManager.isConnected()) {
                        pendingScannerActivationAfterWake = false
                        isButtonEnabled = true
                        // Use toggleScanner which handles the flow properly
                        toggleScanner()
                    }
                }, 1200)
            }
        }
    }

    /**
     * Asks once per connection for a name when none is saved for this MAC. Saving is refused for
     * an empty name or one that isGarlezoNameTaken reports for this MAC. In either case the dialog
     * closes with a toast and does not reappear this session, because the flag was set before
     * showing it.
     */
    private fun maybePromptForDeviceName(device: BluetoothDevice) {
        val pref = PreferenceManager.getInstance(this)
        val mac = device.address
        if (mac.isNullOrBlank()) return
        val existing = pref.getGarlezoName(mac)
        if (!existing.isNullOrBlank()) return
        // Avoid showing multiple times in one session
        if (hasPromptedForNameThisSession) return
        hasPromptedForNameThisSession = true

        val editText = EditText(this).apply {
            hint = getString(R.string.device_name_hint)
        }

        AlertDialog.Builder(this)
            .setTitle(getString(R.string.device_name_prompt_title))
            .setMessage(getString(R.string.device_name_prompt_message))
            .setView(editText)
            .setPositiveButton(getString(R.string.button_save)) { _, _ ->
                val name = editText.text.toString().trim()
                if (name.isNotEmpty()) {
                    // The dialog's MAC is passed along with the name, so the check is specific to
                    // this device.
                    if (pref.isGarlezoNameTaken(name, mac)) {
                        Toast.makeText(this, getString(R.string.device_name_duplicate), Toast.LENGTH_SHORT).show()
                    } else {
                        pref.saveGarlezoName(mac, name)
                        // Update header area if already showing connected state
                        binding.textViewConnectedDevice.text = getDisplayNameForMac(mac)
                    }
                } else {
                    Toast.makeText(this, getString(R.string.device_name_empty), Toast.LENGTH_SHORT).show()
                }
            }
            .setNegativeButton(getString(R.string.button_cancel), null)
            .show()
    }

    /**
     * Same flow as maybePromptForDeviceName, but it starts from a nullable address rather than a
     * BluetoothDevice. The two share the session flag, so whichever runs first suppresses the
     * other.
     */
    private fun maybePromptForDeviceNameIfNeeded(mac: String?) {
        val pref = PreferenceManager.getInstance(this)
        if (mac.isNullOrBlank()) return
        val existing = pref.getGarlezoName(mac)
        if (!existing.isNullOrBlank()) return
        if (hasPromptedForNameThisSession) return
        hasPromptedForNameThisSession = true

        val editText = EditText(this).apply {
            hint = getString(R.string.device_name_hint)
        }

        AlertDialog.Builder(this)
            .setTitle(getString(R.string.device_name_prompt_title))
            .setMessage(getString(R.string.device_name_prompt_message))
            .setView(editText)
            .setPositiveButton(getString(R.string.button_save)) { _, _ ->
                val name = editText.text.toString().trim()
                if (name.isNotEmpty()) {
                    if (pref.isGarlezoNameTaken(name, mac)) {
                        Toast.makeText(this, getString(R.string.device_name_duplicate), Toast.LENGTH_SHORT).show()
                    } else {
                        pref.saveGarlezoName(mac, name)
                        binding.textViewConnectedDevice.text = getDisplayNameForMac(mac)
                    }
                } else {
                    Toast.makeText(this, getString(R.string.device_name_empty), Toast.LENGTH_SHORT).show()
                }
            }
            .setNegativeButton(getString(R.string.button_cancel), null)
            .show()
    }
    
    /**
     * Resets the naming flag first, so the prompt can appear again after any disconnect, including
     * the sleeping path that returns early.
     */
    override fun onDeviceDisconnected() {
        runOnUiThread {
            hasPromptedForNameThisSession = false
            // Treat disconnects while the device is sleeping as intentional
            if (bleManager.isSleeping()) {
                isScannerOn = false
                scannerState = ScannerState.OFF
                isButtonEnabled = true
                updateUI()
                return@runOnUiThread
            }
            // Reset battery and firmware values to defaults (update in place)
            val batteryTextView = findViewById<TextView>(R.id.textViewBatteryLevel)
            // "--" marks an unknown value. The battery colour returns to battery_high so no
            // leftover low-battery colour stays on screen.
            batteryTextView.text = "--"
            batteryTextView.setTextColor(ContextCompat.getColor(this, R.color.battery_high))
            findViewById<TextView>(R.id.textViewFirmwareVersion).text = "--"
            updateUI()
        }
    }
    
    /**
     * Each payload replaces the displayed text and is saved as the last scanned chip. Whether the
     * flash animation runs is left to BleManager.
     */
    override fun onDataReceived(data: String) {
        runOnUiThread {
            // Update last scanned data display
            binding.textViewLastData.text = data
            // Save to preferences
            PreferenceManager.getInstance(this).saveLastScannedChip(data)
            // Flash the last scanned display only when the manager asks for it
            if (bleManager.shouldAnimateLastScannedFlash()) {
                animateLastScannedFlash()
            }
        }
    }
    
    override fun onError(error: String) {
        runOnUiThread {
            if (shouldShowBleErrorToast(error)) {
                Toast.makeText(this, error, Toast.LENGTH_SHORT).show()
            }
            updateUI()
        }
    }

    /**
     * Only messages containing "BLE", in any case, can raise a toast. A trailing number,
     * optionally followed by spaces, is read as a status. For example, "BLE write failed 19" gives
     * 19 and is hidden, "BLE error 133" is shown, and a message with no trailing number gives null
     * and is shown.
     */
    private fun shouldShowBleErrorToast(error: String): Boolean {
        if (!error.contains("BLE", ignoreCase = true)) return false
        val statusCode = Regex("(\\d+)\\s*$").find(error)?.groupValues?.get(1)?.toIntOrNull()
        // Suppress GATT statuses 8 and 19 reported at the end of the message
        if (statusCode == 8 || statusCode == 19) return false
        return true
    }
    
    /**
     * The body is empty, so debug messages from BleManager are dropped here.
     */
    override fun onDebugMessage(message: String) {
    }

    /*
     * Receives BLE device callbacks and turns them into screen updates: connection states, the scanner
     * button's on/off state, battery level and firmware version. It also hosts the settings menu, with
     * a language picker and a two-stage MQTT flow. The MQTT flow shows an activation dialog until the
     * stored settings are enabled, then a configuration dialog that validates input and saves it or
     * disables MQTT. Callback overrides hop onto the main thread before touching views. The scanner
     * button's state lives in three fields that the reading-state callback keeps in step, sometimes
     * after an animation delay.
     */
    // BleManager.BleCallback implementation

    override fun onAutoReconnectionStarted() {
        runOnUiThread {
            updateUI()
        }
    }

    override fun onAutoReconnectionProgress(attempt: Int) {
    }

    override fun onScanCompleted() {
        // Not relevant for MainActivity
    }

    override fun onConnectionStateChanged(newState: BleManager.ConnectionState) {
        runOnUiThread {
            debugLog("Connection state changed to: $newState")
            // Connection changes are routed through one dispatcher, so all state-to-screen mapping
            // lives in updateUIForState.
            updateUIForState(newState)
        }
    }

    private fun updateUIForState(state: BleManager.ConnectionState) {
        debugLog("Updating UI for state: $state")
        // Only these four states change the screen; any other state reaches the else branch and
        // leaves the UI as it is.
        when (state) {
            BleManager.ConnectionState.CONNECTED -> {
                debugLog("Showing connected state")
                showConnectedState()
            }
            BleManager.ConnectionState.LOADING -> {
                debugLog("Showing loading state")
                showLoadingState()
            }
            BleManager.ConnectionState.SLEEPING -> {
                debugLog("Showing sleeping state")
                showSleepingState()
            }
            BleManager.ConnectionState.DEVICE_SELECTION -> {
                // Navigate back to DeviceSelectionActivity
                debugLog("Navigating to device selection")
                goToDeviceSelection()
            }
            else -> {
                // Ignore other states
            }
        }
    }

    /**
     * Two paths: a changed state animates first and applies the new state 400 ms later, while an
     * unchanged state is applied at once. Both paths start polling whenever the device reports ON.
     */
    override fun onReadingStateChanged(isOn: Boolean) {
        runOnUiThread {
            debugLog("━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━")
            debugLog("NOTIFICATION RECEIVED: Reading state changed to: ${if (isOn) "ON" else "OFF"}")
            debugLog("Current state: isScannerOn=$isScannerOn, scannerState=$scannerState")
            debugLog("Button enabled: ${binding.buttonScanner.isEnabled}, isButtonEnabled=$isButtonEnabled")

            // Check if state actually changed to determine if we need to animate
            val stateChanged = isScannerOn != isOn

            if (stateChanged) {
                debugLog("🎬 STATE CHANGED - Starting animation")

                // If we're in LOADING state, re-enable the button first
                if (scannerState == ScannerState.LOADING) {
                    debugLog("⚠️ Button is in LOADING state, resetting first")
                    binding.buttonScanner.isEnabled = true
                    isButtonEnabled = true
                }

                // Start animation immediately
                animateButtonClick()
                debugLog("✅ Animation started")

                // Update state after the animation delay
                Handler(Looper.getMainLooper()).postDelayed({
                    isScannerOn = isOn
                    setScannerState(if (isOn) ScannerState.ON else ScannerState.OFF)

                    // Start periodic polling if device is ON
                    if (isOn) {
                        bleManager.startReadingStatePolling()
                    }

                    debugLog("📱 Scanner button state updated to: ${if (isOn) "ON" else "OFF"}")
                }, 400)
            } else {
                debugLog("ℹ️ State unchanged, no animation")
                // No animation needed, just ensure state is correct
                isScannerOn = isOn
                setScannerState(if (isOn) ScannerState.ON else ScannerState.OFF)

                // Start/maintain periodic polling if device is ON
                if (isOn) {
                    bleManager.startReadingStatePolling()
                }
            }
            debugLog("━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━")
        }
    }

    override fun onBatteryLevelChanged(level: Int) {
        runOnUiThread {
            debugLog("Battery level changed: $level%")
            updateBatteryDisplay(level)
        }
    }

    override fun onFirmwareVersionReceived(version: String) {
        runOnUiThread {
            debugLog("Firmware version received: $version")
            updateFirmwareDisplay(version)
        }
    }

    /**
     * Update battery level display with color based on level.
     */
    private fun updateBatteryDisplay(level: Int) {
        // The view is looked up by id on each call rather than through binding.
        val textView = findViewById<TextView>(R.id.textViewBatteryLevel)
        textView.text = level.toString()

        // Color code based on level
        val color = when {
            level >= 50 -> ContextCompat.getColor(this, R.color.battery_high)
            level >= 20 -> ContextCompat.getColor(this, R.color.battery_medium)
            else -> ContextCompat.getColor(this, R.color.battery_low)
        }
        textView.setTextColor(color)
    }

    /**
     * Update firmware version display.
     */
    private fun updateFirmwareDisplay(version: String) {
        val textView = findViewById<TextView>(R.id.textViewFirmwareVersion)
        textView.text = version
    }

    private fun showLanguageSelector() {
        val languages = LanguageManager.getAvailableLanguages()
        val preferenceManager = PreferenceManager.getInstance(this)
        val currentLanguage = preferenceManager.getSavedLanguage()

        val languageNames = languages.map { it.displayName }.toTypedArray()
        // indexOfFirst gives -1 when the saved code is not in the list, and setSingleChoiceItems
        // then shows no item checked.
        val checkedItem = languages.indexOfFirst { it.code == currentLanguage }

        AlertDialog.Builder(this)
            .setTitle(getString(R.string.settings_language))
            .setSingleChoiceItems(languageNames, checkedItem) { dialog, which ->
                val selectedLanguage = languages[which]
                // The choice is persisted before the language is applied and the activity
                // refreshed.
                preferenceManager.saveLanguage(selectedLanguage.code)
                LanguageManager.applyLanguageAndRefreshActivity(this, selectedLanguage.code)
                dialog.dismiss()
            }
            .show()
    }

    private fun showSettingsMenuDialog() {
        val options = arrayOf(
            getString(R.string.settings_language),
            getString(R.string.settings_device_settings),
            getString(R.string.mqtt_settings_title)
        )

        AlertDialog.Builder(this)
            .setTitle(getString(R.string.settings_title))
            .setItems(options) { _, which ->
                when (which) {
                    0 -> showLanguageSelector()
                    1 -> showSettingsDialog()
                    2 -> showMqttSettingsDialog()
                }
            }
            .show()
    }

    private fun showMqttSettingsDialog() {
        val store = MqttSettingsStore(this)
        // The stored enabled flag alone decides which dialog opens: configuration once activated,
        // activation otherwise.
        if (store.load().enabled) {
            showMqttConfigurationDialog(store)
        } else {
            showMqttActivationDialog(store)
        }
    }

    private fun showMqttActivationDialog(store: MqttSettingsStore) {
        val codeInput = EditText(this).apply {
            hint = getString(R.string.mqtt_activation_code_hint)
            // The password variation masks the typed code.
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
        }

        val content = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            // 24 dp is converted to pixels. At density 2.0 this gives 48 px on the sides and 24 px
            // on top.
            val padding = (24 * resources.displayMetrics.density).toInt()
            setPadding(padding, padding / 2, padding, 0)
            addView(TextView(this@MainActivity).apply {
                text = getString(R.string.mqtt_activation_description)
            })
            addView(codeInput)
        }

        val dialog = AlertDialog.Builder(this)
            .setTitle(getString(R.string.mqtt_activation_title))
            .setView(content)
            .setPositiveButton(getString(R.string.mqtt_activate_button), null)
            .setNegativeButton(getString(R.string.button_cancel), null)
            .create()

        dialog.setOnShowListener {
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
                // activate returns whether the code was accepted. On success the flow continues
                // straight into the configuration dialog.
                if (store.activate(codeInput.text.toString())) {
                    dialog.dismiss()
                    Toast.makeText(this, R.string.mqtt_activation_success, Toast.LENGTH_SHORT).show()
                    showMqttConfigurationDialog(store)
                } else {
                    codeInput.error = getString(R.string.mqtt_activation_invalid)
                }
            }
        }
        dialog.show()
    }

    private fun showMqttConfigurationDialog(store: MqttSettingsStore) {
        // Settings are read once; their values prefill the fields, and their clientId is carried
        // into the saved record unchanged.
        val settings = store.load()
        val content = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            val padding = (24 * resources.displayMetrics.density).toInt()
            setPadding(padding, padding / 2, padding, 0)
            addView(TextView(this@MainActivity).apply {
                text = getString(R.string.mqtt_enabled_description)
            })
        }

        // Fields appear in call order under the description, with the TLS switch appended last.
        val hostInput = content.addField(getString(R.string.mqtt_host_label), settings.host, InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_URI)
        val portInput = content.addField(getString(R.string.mqtt_port_label), settings.port.toString(), InputType.TYPE_CLASS_NUMBER)
        val usernameInput = content.addField(getString(R.string.mqtt_username_label), settings.username, InputType.TYPE_CLASS_TEXT)
        val passwordInput = content.addField(getString(R.string.mqtt_password_label), settings.password, InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD)
        val tlsSwitch = Switch(this).apply {
            text = getString(R.string.mqtt_tls_label)
            isChecked = settings.useTls
        }
        content.addView(tlsSwitch)

        val dialog = AlertDialog.Builder(this)
            .setTitle(getString(R.string.mqtt_settings_title))
            .setView(content)
            .setPositiveButton(getString(R.string.button_save), null)
            .setNeutralButton(getString(R.string.mqtt_disable_button), null)
            .setNegativeButton(getString(R.string.button_cancel), null)
            .create()

        dialog.setOnShowListener {
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
                // Checks run in order and only the first failing field gets an error. Example: a
                // port of "70000" parses but is out of 1..65535, "abc" parses to null, and both
                // show the port error.
                val port = portInput.text.toString().toIntOrNull()
                if (hostInput.text.isNullOrBlank()) {
                    hostInput.error = getString(R.string.mqtt_required_field)
                } else if (port == null || port !in 1..65535) {
                    portInput.error = getString(R.string.mqtt_invalid_port)
                } else if (usernameInput.text.isNullOrBlank()) {
                    usernameInput.error = getString(R.string.mqtt_required_field)
                } else if (passwordInput.text.isNullOrBlank()) {
                    passwordInput.error = getString(R.string.mqtt_required_field)
                } else {
                    // Host and username are trimmed, but the password is stored exactly as typed.
                    // enabled is always true for a save from this dialog.
                    store.save(MqttSettings(
                        enabled = true,
                        host = hostInput.text.toString().trim(),
                        port = port,
                        username = usernameInput.text.toString().trim(),
                        password = passwordInput.text.toString(),
                        useTls = tlsSwitch.isChecked,
                        clientId = settings.clientId
                    ))
                    Toast.makeText(this, R.string.mqtt_settings_saved, Toast.LENGTH_SHORT).show()
                    dialog.dismiss()
                }
            }
            // Disabling needs a second confirmation. Cancelling it leaves the configuration dialog
            // open with its edits.
            dialog.getButton(AlertDialog.BUTTON_NEUTRAL).setOnClickListener {
                AlertDialog.Builder(this)
                    .setTitle(R.string.mqtt_disable_title)
                    .setMessage(R.string.mqtt_disable_confirmation)
                    .setPositiveButton(R.string.mqtt_disable_button) { _, _ ->
                        store.disable()
                        Toast.makeText(this, R.string.mqtt_disabled, Toast.LENGTH_SHORT).show()
                        // Confirming closes the outer configuration dialog as well as this
                        // confirmation.
                        dialog.dismiss()
                    }
                    .setNegativeButton(R.string.button_cancel, null)
                    .show()
            }
        }
        dialog.show()
    }

    /**
     * Appends a label and an input to the receiver layout and returns the input for later reading.
     * Inside apply, addView resolves to the LinearLayout receiver, so the EditText is added after
     * its label.
     */
    private fun LinearLayout.addField(label: String, value: String, inputType: Int): EditText {
        addView(TextView(this@MainActivity).apply { text = label })
        return EditText(this@MainActivity).apply {
            setText(value)
            this.inputType = inputType
            addView(this)
        }
    }


    /*
     * Builds and runs the device settings dialog. It returns early unless a BLE connection is live,
     * inflates the settings layout and fills it from five asynchronous reads through bleManager, plus
     * values from local preferences. State the callbacks share lives in kotlin.jvm.internal.Ref
     * holders: reading mode, support flags, current values, a load counter and the running tint
     * animator. That way the lambdas built here and the helper methods they call all read and write
     * the same cells. A loading layout stays visible until every read has reported; then the content
     * and buttons appear, and the Save handler takes every input at once.
     */
    private fun showSettingsDialog() {
        // Проверяем подключение перед показом диалога
        if (!::bleManager.isInitialized || !bleManager.isConnected()) {
            // No dialog without an initialized manager and an active connection, since every
            // device field below is filled by reads over that connection.
            return
        }

        // Inflated with a null parent because AlertDialog attaches the view itself through
        // setView.
        val dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_settings, null)

        // State shared with the dialog callbacks
        val readingMode = Ref.BooleanRef()
        // initialReadingMode holds the mode as first read from the device, while readingMode can
        // be changed later by the toggle handler; both go to the Save handler, so it can compare
        // them.
        val initialReadingMode = Ref.BooleanRef()
        val isConsecutiveLoopRereadRealSupported = Ref.BooleanRef()
        val isConsecutiveLoopRereadSupported = Ref.BooleanRef()
        val isConsecutiveLoopRereadDevMode = Ref.BooleanRef()
        // Flag to prevent feedback loop when updating switch state
        val isApplyingConsecutiveLoopRereadState = Ref.BooleanRef()

        // Find views
        val switchReadingMode = dialogView.findViewById<ImageButton>(R.id.switchReadingMode)
        val layoutDuration = dialogView.findViewById<View>(R.id.layoutDuration)
        val editTextDuration = dialogView.findViewById<EditText>(R.id.editTextDuration)
        val textViewDurationNote = dialogView.findViewById<TextView>(R.id.textViewDurationNote)
        val layoutConsecutiveLoopReread = dialogView.findViewById<LinearLayout>(R.id.layoutConsecutiveLoopReread)
        val textViewConsecutiveLoopRereadLabel = dialogView.findViewById<TextView>(R.id.textViewConsecutiveLoopRereadLabel)
        val switchConsecutiveLoopReread = dialogView.findViewById<Switch>(R.id.switchConsecutiveLoopReread)
        val layoutConsecutiveLoopRereadValue = dialogView.findViewById<LinearLayout>(R.id.layoutConsecutiveLoopRereadValue)
        val editTextConsecutiveLoopRereadValue = dialogView.findViewById<EditText>(R.id.editTextConsecutiveLoopRereadValue)
        val switchBeepEnabled = dialogView.findViewById<Switch>(R.id.switchBeepEnabled)
        val editTextSleepDuration = dialogView.findViewById<EditText>(R.id.editTextSleepDuration)
        val editTextDefaultCountryCode = dialogView.findViewById<EditText>(R.id.editTextDefaultCountryCode)
        val editTextDefaultRetag = dialogView.findViewById<EditText>(R.id.editTextDefaultRetag)
        val editTextDefaultIndicator = dialogView.findViewById<EditText>(R.id.editTextDefaultIndicator)
        val loadingLayout = dialogView.findViewById<LinearLayout>(R.id.loadingLayout)
        val contentLayout = dialogView.findViewById<LinearLayout>(R.id.contentLayout)
        val buttonLayout = dialogView.findViewById<LinearLayout>(R.id.buttonLayout)
        val buttonLanguage = dialogView.findViewById<Button>(R.id.buttonLanguage)
        val layoutDeviceName = dialogView.findViewById<LinearLayout>(R.id.layoutDeviceName)
        val textViewDeviceNameValue = dialogView.findViewById<TextView>(R.id.textViewDeviceNameValue)
        val buttonRenameDevice = dialogView.findViewById<Button>(R.id.buttonRenameDevice)
        val textViewAppVersionValue = dialogView.findViewById<TextView>(R.id.textViewAppVersionValue)

        // Default tint list of the value field
        val defaultTintList = editTextConsecutiveLoopRereadValue.backgroundTintList
        // Default tint color for the normal state
        val defaultTintColor = defaultTintList?.defaultColor
            ?: ContextCompat.getColor(this, R.color.primary) // fallback to primary if not found
        // Both end colours are fixed once, so every tint animation on the reread field runs
        // between the same two values.
        val errorTintColor = ContextCompat.getColor(this, R.color.error)
        // Animator for smooth color transition
        val colorAnimator = Ref.ObjectRef<ValueAnimator?>()

        // Add input filter to restrict input to numbers in range [1..255]
        val inputFilter = android.text.InputFilter { source, start, end, dest, dstart, dend ->
            val currentText = dest.subSequence(0, dstart).toString() +
                             source.subSequence(start, end).toString() +
                             dest.subSequence(dend, dest.length).toString()

            // The filter checks the text as it would look after the edit: kept prefix, inserted
            // slice, kept suffix. Returning null keeps the edit, while returning an empty string
            // drops the inserted slice.
            if (currentText.isEmpty()) {
                null // Allow empty text during editing
            } else {
                // Traced: "12" plus a typed "5" gives "125", which is accepted; "25" plus "6"
                // gives "256", above 255, so the digit is dropped and the field stays "25". A
                // non-digit such as "-" makes toIntOrNull return null and is rejected. "0" on its
                // own is rejected here.
                val value = currentText.toIntOrNull()
                // Allow only values in range [1..255] while typing
                // This allows intermediate values like "1", "12" to be typed
                if (value == null || currentText == "0" || value < 1 || value > 255) {
                    "" // Reject invalid input
                } else {
                    null // Accept valid input (1-255)
                }
            }
        }
        // Assigning filters replaces the whole array, so this single filter is the only one on the
        // field.
        editTextConsecutiveLoopRereadValue.filters = arrayOf(inputFilter)
        
        // TextWatcher for real-time validation and color change
        val textWatcher = object : android.text.TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            
            // Runs after every change, including the programmatic setText calls further down;
            // while the switch is off the tint is left as it is.
            override fun afterTextChanged(s: android.text.Editable?) {
                // Don't validate if switch is off
                if (!switchConsecutiveLoopReread.isChecked) {
                    return
                }
                
                val text = s?.toString() ?: ""
                
                // If text is empty, set to error color
                if (text.isEmpty()) {
                    // Animate to error color
                    colorAnimator.element?.cancel()
                    // Every branch cancels the running animator before starting a new one and
                    // stores the new handle, so only one animation drives the tint at a time. The
                    // holder starts null, so the first cancel is skipped by the safe call.
                    colorAnimator.element = com.garlezo.app.ui.AnimationUtils.animateToErrorColor(
                        editTextConsecutiveLoopRereadValue,
                        defaultTintColor,
                        errorTintColor
                    )
                    return
                }
                
                val value = text.toIntOrNull()
                val isValid = when {
                    text == "0" -> true // "0" is valid
                    // "value in 1..255" is false when value is null, so non-numeric text falls
                    // through to invalid.
                    value in 1..255 -> true // Numbers 1-255 are valid
                    else -> false // Everything else is invalid
                }
                
                if (isValid) {
                    // Valid value (0 or 1-255) - animate to default color
                    colorAnimator.element?.cancel()
                    // Also receives defaultTintList, which is null when the field had no tint list
                    // of its own.
                    colorAnimator.element = com.garlezo.app.ui.AnimationUtils.animateToDefaultColor(
                        editTextConsecutiveLoopRereadValue,
                        errorTintColor,
                        defaultTintColor,
                        defaultTintList
                    )
                } else {
                    // Invalid value - animate to error color
                    colorAnimator.element?.cancel()
                    colorAnimator.element = com.garlezo.app.ui.AnimationUtils.animateToErrorColor(
                        editTextConsecutiveLoopRereadValue,
                        defaultTintColor,
                        errorTintColor
                    )
                }
            }
        }
        // Attached after the filter, so the watcher only sees text the filter let through.
        editTextConsecutiveLoopRereadValue.addTextChangedListener(textWatcher)

        // Setup toggle buttons
        switchReadingMode.setOnClickListener {
            // The click handler gets the same Ref holders and views that the read callbacks use,
            // so a mode change it makes is the one the Save handler later reads.
            onReadingModeClick(this, readingMode, layoutDuration, textViewDurationNote, dialogView, isConsecutiveLoopRereadSupported, layoutConsecutiveLoopReread, switchConsecutiveLoopReread, layoutConsecutiveLoopRereadValue, it)
        }

        // Receives isApplyingConsecutiveLoopRereadState, so it can tell the programmatic isChecked
        // changes below apart from user taps.
        switchConsecutiveLoopReread.setOnCheckedChangeListener { buttonView, isChecked ->
            onConsecutiveLoopRereadCheckedChange(isApplyingConsecutiveLoopRereadState, editTextConsecutiveLoopRereadValue, readingMode, isConsecutiveLoopRereadSupported, layoutConsecutiveLoopReread, switchConsecutiveLoopReread, layoutConsecutiveLoopRereadValue, colorAnimator, defaultTintColor, errorTintColor, defaultTintList, buttonView, isChecked)
        }

        // Create dialog
        val dialog = AlertDialog.Builder(this)
            .setView(dialogView)
            .setCancelable(true)
            .create()

        // Show loading state
        loadingLayout.visibility = View.VISIBLE
        // Content and buttons stay hidden until all reads report, so Save cannot be pressed with
        // half-loaded values.
        contentLayout.visibility = View.GONE
        buttonLayout.visibility = View.GONE

        // Current settings read from the device
        val currentDuration = Ref.ObjectRef<Int?>()
        val currentBeepEnabled = Ref.ObjectRef<Boolean>()
        val currentSleepDuration = Ref.ObjectRef<Int?>()

        // Counter to track completed loading operations
        // 5 operations total: readingMode, duration, consecutiveLoopReread, beepEnabled, sleepDuration
        val loadingOperationsCompleted = Ref.IntRef()
        // Each read below calls showSettingsDialogCheckLoadingCompletion exactly once, on success
        // or failure, which is how the counter can reach this total of 5.
        val totalLoadingOperations = 5

        // Always read current settings from device when opening dialog
        bleManager.readReadingMode { mode ->
            runOnUiThread {
                // A null mode means the read failed; readingMode and initialReadingMode then keep
                // the Ref default of false, and only a toast is shown.
                if (mode != null) {
                    readingMode.element = mode
                    initialReadingMode.element = mode
                    updateModeDisplay(layoutDuration, textViewDurationNote, dialogView, this, readingMode, isConsecutiveLoopRereadSupported, layoutConsecutiveLoopReread, switchConsecutiveLoopReread, layoutConsecutiveLoopRereadValue, mode)
                } else {
                    Toast.makeText(this, getString(R.string.read_mode_read_error), Toast.LENGTH_SHORT).show()
                    // On error, keep current state in UI (don't change anything)
                }
                // Check if all loading is done
                checkLoadingCompletion(loadingOperationsCompleted, totalLoadingOperations, loadingLayout, contentLayout, buttonLayout)
            }
        }

        bleManager.readReadingDuration { duration ->
            runOnUiThread {
                // On failure, currentDuration becomes null and the field is emptied with an
                // explanatory hint, so no stale number is shown as if it came from the device.
                if (duration != null) {
                    currentDuration.element = duration
                    editTextDuration.setText(duration.toString())
                } else {
                    currentDuration.element = null
                    editTextDuration.setText("")
                    editTextDuration.hint = getString(R.string.read_duration_hint_text)
                    Toast.makeText(this, getString(R.string.read_duration_read_error), Toast.LENGTH_SHORT).show()
                }
                // Check if all loading is done
                checkLoadingCompletion(loadingOperationsCompleted, totalLoadingOperations, loadingLayout, contentLayout, buttonLayout)
            }
        }

        // The option is shown if the device supports it; in DEBUG builds without support it is simulated
        isConsecutiveLoopRereadRealSupported.element = bleManager.isConsecutiveLoopRereadDelaySupported()
        isConsecutiveLoopRereadDevMode.element = BuildConfig.DEBUG && !isConsecutiveLoopRereadRealSupported.element
        // Example: a DEBUG build whose device lacks the characteristic gives real=false,
        // devMode=true, supported=true. A release build on the same device gives all three false.
        isConsecutiveLoopRereadSupported.element = isConsecutiveLoopRereadRealSupported.element || isConsecutiveLoopRereadDevMode.element

        // Update label to show the simulated suffix if in dev mode
        textViewConsecutiveLoopRereadLabel.text = if (isConsecutiveLoopRereadDevMode.element) {
            // The suffix marks the simulated case, so a debug user can see the switch does not
            // reflect a real device value.
            getString(R.string.consecutive_loop_reread_toggle_label) + " " + getString(R.string.simulated_suffix)
        } else {
            getString(R.string.consecutive_loop_reread_toggle_label)
        }

        debugLog("Consecutive loop reread UI support: realSupported=${isConsecutiveLoopRereadRealSupported.element}, devMode=${isConsecutiveLoopRereadDevMode.element}, displayed=${isConsecutiveLoopRereadSupported.element}")

        // Only real support starts a device read. The dev and unsupported branches set fixed state
        // synchronously; all three branches update display and tint and report completion once,
        // keeping the count at 5.
        if (isConsecutiveLoopRereadRealSupported.element) {
            // Read actual delay value from device
            bleManager.readConsecutiveLoopRereadDelay { delayValue ->
                runOnUiThread {
                    // Set flag to prevent feedback loop when updating switch state
                    isApplyingConsecutiveLoopRereadState.element = true
                    
                    // A delay of 0 or a failed read both mean off. When off, "2" is put in the
                    // field as the starting value for a later switch-on. Example: a device delay
                    // of 7 turns the switch on and shows "7".
                    if (delayValue != null && delayValue > 0) {
                        // isChecked is set before setText, so the watcher, which skips work while
                        // the switch is off, validates the new text when the switch is on.
                        switchConsecutiveLoopReread.isChecked = true
                        editTextConsecutiveLoopRereadValue.setText(delayValue.toString())
                    } else {
                        switchConsecutiveLoopReread.isChecked = false
                        editTextConsecutiveLoopRereadValue.setText("2") // Default value when off
                    }
                    
                    // Reset flag after updating switch state
                    isApplyingConsecutiveLoopRereadState.element = false
                    
                    // Update visibility after reading
                    updateConsecutiveLoopRereadDisplay(readingMode, isConsecutiveLoopRereadSupported, layoutConsecutiveLoopReread, switchConsecutiveLoopReread, layoutConsecutiveLoopRereadValue)
                    
                    // Update color based on current state
                    updateConsecutiveLoopRereadErrorState(switchConsecutiveLoopReread, editTextConsecutiveLoopRereadValue, colorAnimator, defaultTintColor, errorTintColor, defaultTintList)
                    
                    // Check if all loading is done
                    checkLoadingCompletion(loadingOperationsCompleted, totalLoadingOperations, loadingLayout, contentLayout, buttonLayout)
                }
            }
        } else if (isConsecutiveLoopRereadDevMode.element) {
            // DEV: characteristic is not found, show the option turned off
            debugLog("Consecutive loop reread delay characteristic not found - DEV UI mode enabled")
            // Same guarded update as the real-support branch, but with fixed values because there
            // is no characteristic to read.
            isApplyingConsecutiveLoopRereadState.element = true // Prevent feedback loop
            switchConsecutiveLoopReread.isChecked = false
            editTextConsecutiveLoopRereadValue.setText("2") // Default value
            isApplyingConsecutiveLoopRereadState.element = false
            
            // Update visibility and error state
            updateConsecutiveLoopRereadDisplay(readingMode, isConsecutiveLoopRereadSupported, layoutConsecutiveLoopReread, switchConsecutiveLoopReread, layoutConsecutiveLoopRereadValue)
            updateConsecutiveLoopRereadErrorState(switchConsecutiveLoopReread, editTextConsecutiveLoopRereadValue, colorAnimator, defaultTintColor, errorTintColor, defaultTintList)
            
            // Check if all loading is done
            checkLoadingCompletion(loadingOperationsCompleted, totalLoadingOperations, loadingLayout, contentLayout, buttonLayout)
        } else {
            // Unsupported outside dev mode: same fixed off state, and the display helper is still
            // given the support flags it needs.
            isApplyingConsecutiveLoopRereadState.element = true // Prevent feedback loop
            switchConsecutiveLoopReread.isChecked = false
            editTextConsecutiveLoopRereadValue.setText("2") // Default value
            isApplyingConsecutiveLoopRereadState.element = false
            
            // Update visibility and error state
            updateConsecutiveLoopRereadDisplay(readingMode, isConsecutiveLoopRereadSupported, layoutConsecutiveLoopReread, switchConsecutiveLoopReread, layoutConsecutiveLoopRereadValue)
            updateConsecutiveLoopRereadErrorState(switchConsecutiveLoopReread, editTextConsecutiveLoopRereadValue, colorAnimator, defaultTintColor, errorTintColor, defaultTintList)
            
            // Still need to check loading even if not supported
            checkLoadingCompletion(loadingOperationsCompleted, totalLoadingOperations, loadingLayout, contentLayout, buttonLayout)
        }

        // Read beep enabled state
        debugLog("Attempting to read beep enabled state...")
        // The beep read gets the counter and layouts too, so its result also counts toward the
        // five completions.
        attemptBeepRead(this, currentBeepEnabled, switchBeepEnabled, loadingOperationsCompleted, totalLoadingOperations, loadingLayout, contentLayout, buttonLayout)

        // Read sleep duration
        debugLog("Attempting to read sleep duration...")
        // Sleep duration is the fifth read; its value goes into currentSleepDuration and the sleep
        // field.
        attemptSleepDurationRead(this, currentSleepDuration, editTextSleepDuration, loadingOperationsCompleted, totalLoadingOperations, loadingLayout, contentLayout, buttonLayout)

        // Set listeners
        dialogView.findViewById<Button>(R.id.buttonCancel).setOnClickListener {
            // Cancel only dismisses the dialog; nothing read or typed is written back.
            dialog.dismiss()
        }
        
        buttonLanguage.setOnClickListener {
            showLanguageSelector()
        }

        // Load manual settings from preferences
        val preferenceManager = PreferenceManager.getInstance(this)
        // The default country code, retag and indicator come from local preferences, not the
        // device, so they are available before any read finishes.
        editTextDefaultCountryCode.setText(preferenceManager.getManualCountryCode())
        editTextDefaultRetag.setText(preferenceManager.getManualRetag())
        editTextDefaultIndicator.setText(preferenceManager.getManualIndicator())

        val savedMac = preferenceManager.getSavedGarlezoMacAddress()
        // The device-name row is shown only when a MAC address has been saved; otherwise it is
        // hidden and no rename handler is set.
        if (savedMac.isNullOrBlank()) {
            layoutDeviceName.visibility = View.GONE
        } else {
            updateDeviceNameDisplay(textViewDeviceNameValue, savedMac)
            // The rename handler gets the MAC captured when the dialog opened and the name view,
            // so it can refresh that label.
            buttonRenameDevice.setOnClickListener { btnRenameDevice ->
                onDeviceNameClick(this, savedMac, textViewDeviceNameValue, btnRenameDevice)
            }
        }

        // The version string is inserted through a format resource, so the label text stays in the
        // localized strings.
        textViewAppVersionValue.text = getString(R.string.app_version_format, BuildConfig.VERSION_NAME)

        dialogView.findViewById<Button>(R.id.buttonSave).setOnClickListener {
            // Save receives every input view, all the shared Ref holders, the preference manager
            // and the dialog itself, so it can write device and local settings and then close the
            // dialog.
            onSettingsSaveClick(readingMode, switchBeepEnabled, editTextDuration, editTextSleepDuration, switchConsecutiveLoopReread, editTextConsecutiveLoopRereadValue, editTextDefaultCountryCode, editTextDefaultRetag, editTextDefaultIndicator, this, isConsecutiveLoopRereadSupported, initialReadingMode, preferenceManager, isConsecutiveLoopRereadRealSupported, isConsecutiveLoopRereadDevMode, dialog, it)
        }

        // Shown while still loading; the read callbacks then fill the fields and swap the loading
        // layout for the content once all five have reported.
        dialog.show()
    }

    /*
     * Helpers for an activity that acts as a BleManager callback and drives a settings dialog. The
     * dialog toggles between two reading modes, a continuous mode and a button mode, and the mode
     * decides whether the duration row or the consecutive loop reread rows are shown. The loop reread
     * switch carries a numeric value that must be 1..255; while it is checked and the value is
     * invalid, the field's tint pulses until the value is fixed or the switch is turned off. A loading
     * screen stays up until a fixed number of asynchronous BLE reads have each reported back. State is
     * shared through Ref boxes that the caller creates and passes into every helper, so lambdas and
     * helpers read and write the same values.
     */
    /**
     * The outer row shows only when readingMode is true, which is continuous mode, and the feature
     * is supported. The value row also needs the switch checked. For example, with continuous mode
     * on, support true and the switch unchecked, the outer row is visible and the value row is
     * gone.
     */
    private fun updateConsecutiveLoopRereadDisplay(
        readingMode: Ref.BooleanRef,
        isConsecutiveLoopRereadSupported: Ref.BooleanRef,
        layoutConsecutiveLoopReread: LinearLayout,
        switchConsecutiveLoopReread: Switch,
        layoutConsecutiveLoopRereadValue: LinearLayout
    ) {
        val showConsecutiveLoopReread = readingMode.element && isConsecutiveLoopRereadSupported.element
        layoutConsecutiveLoopReread.visibility = if (showConsecutiveLoopReread) {
            View.VISIBLE
        } else {
            View.GONE
        }

        // This includes the outer condition so the value row can never be visible while its parent
        // row is hidden.
        val showConsecutiveLoopRereadValue =
            showConsecutiveLoopReread && switchConsecutiveLoopReread.isChecked
        layoutConsecutiveLoopRereadValue.visibility = if (showConsecutiveLoopRereadValue) {
            View.VISIBLE
        } else {
            View.GONE
        }
    }

    /**
     * One-shot feedback that focuses the field and then runs a shake and a single tint pulse at
     * the same time.
     */
    private fun highlightInvalidConsecutiveLoopRereadInput(
        editTextConsecutiveLoopRereadValue: EditText,
        activity: MainActivity
    ) {
        editTextConsecutiveLoopRereadValue.requestFocus()
        // Places the cursor at the end of the existing text so the user can edit from there at
        // once.
        editTextConsecutiveLoopRereadValue.setSelection(editTextConsecutiveLoopRereadValue.text.length)

        // Falls back to the primary color when the field has no tint list of its own.
        val defaultTintColor = editTextConsecutiveLoopRereadValue.backgroundTintList
            ?.defaultColor
            ?: ContextCompat.getColor(activity, R.color.primary)
        val errorTintColor = ContextCompat.getColor(activity, R.color.error)

        // Cancelling the animation and zeroing the offset first keeps a repeated call from
        // starting its shake from a shifted position.
        editTextConsecutiveLoopRereadValue.animate().cancel()
        editTextConsecutiveLoopRereadValue.translationX = 0f
        // Each step starts from the end action of the previous one: 18, -18, 10, then 0 px. That
        // is 45+45+35+35 = 160 ms in all, and the field ends back at its resting offset.
        editTextConsecutiveLoopRereadValue.animate()
            .translationX(18f)
            .setDuration(45)
            .withEndAction {
                editTextConsecutiveLoopRereadValue.animate()
                    .translationX(-18f)
                    .setDuration(45)
                    .withEndAction {
                        editTextConsecutiveLoopRereadValue.animate()
                            .translationX(10f)
                            .setDuration(35)
                            .withEndAction {
                                editTextConsecutiveLoopRereadValue.animate()
                                    .translationX(0f)
                                    .setDuration(35)
                                    .start()
                            }
                            .start()
                    }
                    .start()
            }
            .start()

        // Goes default to error to default over 550 ms. The field is left with a single-color tint
        // list of the default color, not the list it had before.
        ValueAnimator.ofArgb(defaultTintColor, errorTintColor, defaultTintColor).apply {
            duration = 550
            addUpdateListener { animator ->
                val animatedColor = animator.animatedValue as Int
                editTextConsecutiveLoopRereadValue.backgroundTintList = ColorStateList.valueOf(animatedColor)
            }
            start()
        }
    }

    /**
     * The chosen mode label becomes accent, 18sp and bold, and the other becomes hint, 14sp and
     * normal. The arrow points right for continuous mode and left for button mode. The loop reread
     * rows are refreshed from readingMode rather than from isContinuous, so callers must keep the
     * two in step.
     */
    private fun updateModeDisplay(
        layoutDuration: View,
        textViewDurationNote: TextView,
        dialogView: View,
        activity: MainActivity,
        readingMode: Ref.BooleanRef,
        isConsecutiveLoopRereadSupported: Ref.BooleanRef,
        layoutConsecutiveLoopReread: LinearLayout,
        switchConsecutiveLoopReread: Switch,
        layoutConsecutiveLoopRereadValue: LinearLayout,
        isContinuous: Boolean
    ) {
        layoutDuration.visibility = if (isContinuous) View.GONE else View.VISIBLE
        textViewDurationNote.visibility = if (isContinuous) View.GONE else View.VISIBLE

        // These views are looked up from dialogView on every call, so the layout must contain
        // these ids.
        val textViewModeBouton = dialogView.findViewById<TextView>(R.id.textViewModeBouton)
        val textViewModeContinue = dialogView.findViewById<TextView>(R.id.textViewModeContinue)
        val switchReadingModeArrow = dialogView.findViewById<ImageButton>(R.id.switchReadingMode)

        if (isContinuous) {
            textViewModeContinue.setTextColor(ContextCompat.getColor(activity, R.color.accent))
            textViewModeContinue.textSize = 18f
            textViewModeContinue.setTypeface(null, android.graphics.Typeface.BOLD)

            textViewModeBouton.setTextColor(ContextCompat.getColor(activity, R.color.text_hint))
            textViewModeBouton.textSize = 14f
            textViewModeBouton.setTypeface(null, android.graphics.Typeface.NORMAL)

            switchReadingModeArrow.setImageResource(R.drawable.ic_arrow_right)
        } else {
            textViewModeBouton.setTextColor(ContextCompat.getColor(activity, R.color.accent))
            textViewModeBouton.textSize = 18f
            textViewModeBouton.setTypeface(null, android.graphics.Typeface.BOLD)

            textViewModeContinue.setTextColor(ContextCompat.getColor(activity, R.color.text_hint))
            textViewModeContinue.textSize = 14f
            textViewModeContinue.setTypeface(null, android.graphics.Typeface.NORMAL)

            switchReadingModeArrow.setImageResource(R.drawable.ic_arrow_left)
        }

        updateConsecutiveLoopRereadDisplay(
            readingMode,
            isConsecutiveLoopRereadSupported,
            layoutConsecutiveLoopReread,
            switchConsecutiveLoopReread,
            layoutConsecutiveLoopRereadValue
        )
    }

    /**
     * The click animation is visual only. State changes come from flipping readingMode and
     * redrawing.
     */
    private fun onReadingModeClick(
        activity: MainActivity,
        readingMode: Ref.BooleanRef,
        layoutDuration: View,
        textViewDurationNote: TextView,
        dialogView: View,
        isConsecutiveLoopRereadSupported: Ref.BooleanRef,
        layoutConsecutiveLoopReread: LinearLayout,
        switchConsecutiveLoopReread: Switch,
        layoutConsecutiveLoopRereadValue: LinearLayout,
        view: View
    ) {
        // Animation clic
        val clickAnimation = AnimationUtils.loadAnimation(activity, R.anim.button_click)
        view.startAnimation(clickAnimation)

        // The flip has to happen before the redraw, because updateConsecutiveLoopRereadDisplay
        // reads the box rather than the passed flag.
        readingMode.element = !readingMode.element
        updateModeDisplay(
            layoutDuration,
            textViewDurationNote,
            dialogView,
            activity,
            readingMode,
            isConsecutiveLoopRereadSupported,
            layoutConsecutiveLoopReread,
            switchConsecutiveLoopReread,
            layoutConsecutiveLoopRereadValue,
            readingMode.element
        )
    }

    /**
     * While isApplyingConsecutiveLoopRereadState is true, for example while the caller sets the
     * switch from a stored value, the listener does nothing: the value is not reset and the rows
     * are not redrawn.
     */
    private fun onConsecutiveLoopRereadCheckedChange(
        isApplyingConsecutiveLoopRereadState: Ref.BooleanRef,
        editTextConsecutiveLoopRereadValue: EditText,
        readingMode: Ref.BooleanRef,
        isConsecutiveLoopRereadSupported: Ref.BooleanRef,
        layoutConsecutiveLoopReread: LinearLayout,
        switchConsecutiveLoopReread: Switch,
        layoutConsecutiveLoopRereadValue: LinearLayout,
        consecutiveLoopRereadErrorAnimator: Ref.ObjectRef<ValueAnimator?>,
        consecutiveLoopRereadDefaultTintColor: Int,
        consecutiveLoopRereadErrorTintColor: Int,
        consecutiveLoopRereadDefaultTintList: ColorStateList?,
        button: CompoundButton,
        isChecked: Boolean
    ) {
        if (isApplyingConsecutiveLoopRereadState.element) return
        if (isChecked) {
            // Overwrites any typed value. Since 2 lies in 1..255, checking the switch always
            // clears the error state.
            editTextConsecutiveLoopRereadValue.setText("2")
        }
        updateConsecutiveLoopRereadDisplay(
            readingMode,
            isConsecutiveLoopRereadSupported,
            layoutConsecutiveLoopReread,
            switchConsecutiveLoopReread,
            layoutConsecutiveLoopRereadValue
        )
        // The error state runs after the rows are updated, so it sees the same switch state that
        // the display just used.
        updateConsecutiveLoopRereadErrorState(
            switchConsecutiveLoopReread,
            editTextConsecutiveLoopRereadValue,
            consecutiveLoopRereadErrorAnimator,
            consecutiveLoopRereadDefaultTintColor,
            consecutiveLoopRereadErrorTintColor,
            consecutiveLoopRereadDefaultTintList
        )
    }

    /**
     * Called once per finished read, whether it succeeded or not. With a total of 2, the first
     * call moves the count to 1 and changes nothing, and the second call moves it to 2 and swaps
     * the loading layout for content and buttons. Because the check is >=, any extra calls only
     * reapply the same visibility.
     */
    fun checkLoadingCompletion(
        loadingOperationsCompleted: Ref.IntRef,
        totalLoadingOperations: Int,
        loadingLayout: LinearLayout,
        contentLayout: LinearLayout,
        buttonLayout: LinearLayout
    ) {
        loadingOperationsCompleted.element++
        if (loadingOperationsCompleted.element >= totalLoadingOperations) {
            loadingLayout.visibility = View.GONE
            contentLayout.visibility = View.VISIBLE
            buttonLayout.visibility = View.VISIBLE
        }
    }

    /**
     * A null result is retried up to three reads in all; the last failure defaults the switch to
     * off and still counts as a completed operation, so a failed read does not leave the loading
     * screen up.
     */
    fun attemptBeepRead(
        activity: MainActivity,
        currentBeepEnabled: Ref.ObjectRef<Boolean>,
        switchBeepEnabled: Switch,
        loadingOperationsCompleted: Ref.IntRef,
        totalLoadingOperations: Int,
        loadingLayout: LinearLayout,
        contentLayout: LinearLayout,
        buttonLayout: LinearLayout,
        retryCount: Int = 0
    ) {
        // AttemptBeepReadCallback handles the result inside runOnUiThread, so views are touched on
        // the UI thread whichever thread the callback comes on, and retries a failed read.
        activity.bleManager.readBeepEnabled(
            AttemptBeepReadCallback(activity, retryCount, currentBeepEnabled, switchBeepEnabled, loadingOperationsCompleted, totalLoadingOperations, loadingLayout, contentLayout, buttonLayout)
        )
    }

    /**
     * Works like the beep read. A non-null duration is written to the box and shown as its decimal
     * string; after three failed reads the field defaults to 3600.
     */
    fun attemptSleepDurationRead(
        activity: MainActivity,
        currentSleepDuration: Ref.ObjectRef<Int?>,
        editTextSleepDuration: EditText,
        loadingOperationsCompleted: Ref.IntRef,
        totalLoadingOperations: Int,
        loadingLayout: LinearLayout,
        contentLayout: LinearLayout,
        buttonLayout: LinearLayout,
        retryCount: Int = 0
    ) {
        activity.bleManager.readSleepDuration(
            SleepDurationReadCallback(activity, retryCount, currentSleepDuration, editTextSleepDuration, loadingOperationsCompleted, totalLoadingOperations, loadingLayout, contentLayout, buttonLayout)
        )
    }

    /**
     * The clicked view is ignored. The saved MAC and the name label are passed on to
     * showRenameDeviceDialog.
     */
    private fun onDeviceNameClick(
        activity: MainActivity,
        savedMac: String,
        textViewDeviceNameValue: TextView,
        view: View
    ) {
        activity.showRenameDeviceDialog(savedMac, textViewDeviceNameValue)
    }


    /*
     * Runs the main screen for a BLE reader and relays the user's choices to the device through
     * BleManager. The settings handler validates every dialog field, saves the manual-entry defaults
     * locally, then starts one asynchronous write per setting. It counts the write callbacks and
     * dismisses the dialog once the last one reports back. The rename dialog stores a unique name per
     * MAC address and refreshes both name displays. The scanner toggle either wakes a sleeping device
     * or sends the new reading state, sharing isScannerOn, isButtonEnabled and the pending-wake flag
     * across these steps.
     */
    // ========================================================================
    // Settings dialog
    // ========================================================================

    /**
     * Validates the settings dialog input and writes the settings to the device.
     */
    private fun onSettingsSaveClick(readingMode: Ref.BooleanRef, switchBeepEnabled: Switch, editTextDuration: EditText, editTextSleepDuration: EditText, switchConsecutiveLoopReread: Switch, editTextConsecutiveLoopRereadValue: EditText, editTextDefaultCountryCode: EditText, editTextDefaultRetag: EditText, editTextDefaultIndicator: EditText, activity: MainActivity, isConsecutiveLoopRereadSupported: Ref.BooleanRef, initialReadingMode: Ref.BooleanRef, preferenceManager: PreferenceManager, isConsecutiveLoopRereadRealSupported: Ref.BooleanRef, isConsecutiveLoopRereadDevMode: Ref.BooleanRef, dialog: AlertDialog, view: View) {
        // The Ref wrappers carry values shared with the dialog's listeners; here true means
        // continuous mode and false means on-demand, as the debug log later spells out.
        val newMode = readingMode.element
        val newBeepEnabled = switchBeepEnabled.isChecked

        // Parse and validate duration (for on-demand mode)
        val durationText = editTextDuration.text.toString()
        // Starts false, so it stays false if the country code check fails; the checks below stop
        // at the first invalid field, leaving only that field with an error and focus.
        var manualDefaultsValid = false
        val sleepDurationText = editTextSleepDuration.text.toString()

        // Validate consecutive loop re-read mode
        val newConsecutiveLoopRereadEnabled = switchConsecutiveLoopReread.isChecked
        val consecutiveLoopRereadText = editTextConsecutiveLoopRereadValue.text.toString()
        val defaultCountryCode = editTextDefaultCountryCode.text.toString()
        val defaultRetag = editTextDefaultRetag.text.toString()
        val defaultIndicator = editTextDefaultIndicator.text.toString()
        // Country code needs 3 digits, retag 1 and indicator 6; each may also be empty. For
        // example, country "12" fails here, so retag and indicator are not checked at all.
        if (showSettingsDialogValidateOptionalDigits(activity, editTextDefaultCountryCode, defaultCountryCode, 3)) {
            manualDefaultsValid = showSettingsDialogValidateOptionalDigits(activity, editTextDefaultRetag, defaultRetag, 1)
            manualDefaultsValid = manualDefaultsValid && showSettingsDialogValidateOptionalDigits(activity, editTextDefaultIndicator, defaultIndicator, 6)
        }
        var isDurationValid = true
        var newDuration: Int? = null

        // Duration is only read in on-demand mode; in continuous mode isDurationValid stays true
        // and newDuration stays null, so no duration write is counted or sent.
        if (!newMode) {
            try {
                // toInt throws for an empty field or text such as "5s", which the catch turns into
                // a toast.
                val parsedDuration = durationText.toInt()
                if (parsedDuration < 1 || parsedDuration > 3600) {
                    // Read duration must be 1 to 3600 seconds (1 sec to 1 hour)
                    Toast.makeText(activity, activity.getString(R.string.read_duration_invalid_range), Toast.LENGTH_SHORT).show()
                    isDurationValid = false
                } else {
                    newDuration = parsedDuration
                }
            } catch (e: NumberFormatException) {
                Toast.makeText(activity, activity.getString(R.string.read_duration_invalid), Toast.LENGTH_SHORT).show()
                isDurationValid = false
            }
        }

        // Parse and validate sleep duration (for all modes)
        var isSleepDurationValid = true
        var newSleepDuration: Int? = null
        // Sleep duration is checked in every mode; for example, "45" is below 60 and is rejected
        // with the range toast.
        try {
            val parsedSleepDuration = sleepDurationText.toInt()
            if (parsedSleepDuration < 60 || parsedSleepDuration > 3600) {
                // Sleep duration must be 60 to 3600 seconds (1 min to 1 hour)
                Toast.makeText(activity, activity.getString(R.string.sleep_duration_invalid_range), Toast.LENGTH_SHORT).show()
                isSleepDurationValid = false
            } else {
                newSleepDuration = parsedSleepDuration
            }
        } catch (e: NumberFormatException) {
            Toast.makeText(activity, activity.getString(R.string.sleep_duration_invalid), Toast.LENGTH_SHORT).show()
            isSleepDurationValid = false
        }

        // Validate and parse consecutive loop re-read mode and delay value
        var isConsecutiveLoopRereadValid = true
        var newConsecutiveLoopRereadValue: Int? = null

        // When the device does not support the re-read setting, the value stays null, and nothing
        // is counted or written for it.
        if (isConsecutiveLoopRereadSupported.element) {
            if (newMode) {
                // Validate consecutive loop re-read mode settings
                if (newConsecutiveLoopRereadEnabled) {
                    // Mode enabled: validate delay value (1-255)
                    try {
                        val parsedValue = consecutiveLoopRereadText.toInt()
                        // The upper bound is 255. An entry of 0 is rejected here; 0 is sent only
                        // when the switch is off.
                        if (parsedValue < 1 || parsedValue > 255) {
                            Toast.makeText(
                                activity,
                                activity.getString(R.string.consecutive_loop_reread_invalid_range),
                                Toast.LENGTH_SHORT
                            ).show()
                            // Marks the field as well as showing the toast, so the user can see
                            // which input to correct.
                            highlightInvalidConsecutiveLoopRereadInput(editTextConsecutiveLoopRereadValue, activity)
                            isConsecutiveLoopRereadValid = false
                        } else {
                            newConsecutiveLoopRereadValue = parsedValue
                        }
                    } catch (e: NumberFormatException) {
                        Toast.makeText(
                            activity,
                            activity.getString(R.string.consecutive_loop_reread_invalid),
                            Toast.LENGTH_SHORT
                        ).show()
                        highlightInvalidConsecutiveLoopRereadInput(editTextConsecutiveLoopRereadValue, activity)
                        isConsecutiveLoopRereadValid = false
                    }
                } else {
                    // Mode disabled: use value 0 (mode disabled)
                    newConsecutiveLoopRereadValue = 0
                }
            } else if (initialReadingMode.element) {
                // Switching from continuous to on-demand mode: use delay value 2
                newConsecutiveLoopRereadValue = 2
            }
        }

        // All four flags are combined rather than checked one at a time, so several invalid fields
        // can each raise their own toast or error in one press.
        val allInputsValid = listOf(
            isDurationValid,
            isSleepDurationValid,
            isConsecutiveLoopRereadValid,
            manualDefaultsValid
        ).all { it }

        // newSleepDuration is non-null whenever isSleepDurationValid is true; the explicit check
        // lets it be passed as an Int to writeSleepDuration.
        if (allInputsValid && newSleepDuration != null) {
            // Persist manual entry defaults locally
            preferenceManager.saveManualEntryDefaults(defaultCountryCode, defaultRetag, defaultIndicator)
            // Write settings to device
            // Track completion of all settings
            val operationsToComplete = Ref.IntRef()
            // This total must equal the number of write calls actually started below. Too high and
            // the dialog never closes; too low and it closes before every write finishes. Example:
            // on-demand with a valid duration and real re-read support gives 3+1+1 = 5, and
            // continuous without support gives 3.
            operationsToComplete.element = 3 // readingMode + beep + sleepDuration

            // Only count readingDuration if it is actually going to be written
            if (!newMode && newDuration != null) {
                operationsToComplete.element++
            }
            
            // Only count consecutiveLoopReread if it is actually going to be written
            if (isConsecutiveLoopRereadRealSupported.element && newConsecutiveLoopRereadValue != null) {
                operationsToComplete.element++
            }

            // Ref holders let the write callbacks update shared counters.
            val operationsCompleted = Ref.IntRef()
            val hasError = Ref.BooleanRef()

            activity.debugLog("Total operations to complete: ${operationsToComplete.element} (mode: ${if (newMode) "continuous" else "on-demand"}, duration write: ${!newMode && newDuration != null}, consecutive reread write: ${isConsecutiveLoopRereadRealSupported.element && newConsecutiveLoopRereadValue != null})")

            // 1. Write reading mode to device
            activity.bleManager.writeReadingMode(newMode, ReadModeApplyCallback(activity, operationsCompleted, hasError, operationsToComplete, dialog))

            // 2. Write sequence depends on mode
            if (!newMode) {
                // On-demand: Write reading duration
                if (newDuration != null) {
                    activity.debugLog("Writing reading duration: ${newDuration} seconds")
                    // newDuration is known to be non-null here, which is the same condition that
                    // added this write to the total.
                    activity.bleManager.writeReadingDuration(newDuration, ReadDurationApplyCallback(activity, operationsCompleted, hasError, operationsToComplete, dialog))
                }
            } else {
                // Continuous mode: Skip duration write (not applicable)
                activity.debugLog("Skipping reading duration write (continuous mode)")
            }

            // 3. Write beep setting (for all modes)
            activity.bleManager.writeBeepEnabled(newBeepEnabled, BeepApplyCallback(activity, operationsCompleted, hasError, operationsToComplete, dialog))

            // 4. Write system off duration (for all modes)
            activity.debugLog("Writing sleep duration: ${newSleepDuration} seconds")
            // Sleep duration is always written when the inputs are valid; it is one of the three
            // fixed operations in the count.
            activity.bleManager.writeSleepDuration(newSleepDuration, SleepDurationApplyCallback(activity, operationsCompleted, hasError, operationsToComplete, dialog))

            // 5. Write consecutive loop re-read mode
            if (isConsecutiveLoopRereadRealSupported.element && newConsecutiveLoopRereadValue != null) {
                activity.debugLog("Writing consecutive loop reread delay: $newConsecutiveLoopRereadValue")
                // The delay is 0 when the switch is off, 1 to 255 when it is on, or 2 when
                // switching from continuous back to on-demand.
                activity.bleManager.writeConsecutiveLoopRereadDelay(newConsecutiveLoopRereadValue, ConsecutiveLoopRereadApplyCallback(activity, operationsCompleted, hasError, operationsToComplete, dialog))
            } else if (isConsecutiveLoopRereadDevMode.element && newConsecutiveLoopRereadValue != null) {
                // DEV devices: do not send consecutive loop re-read delay via BLE
                activity.debugLog("DEV mode: skipping consecutive loop reread delay BLE write (value=$newConsecutiveLoopRereadValue)")
            }
        }
    }

    /**
     * Checks that an optional field is empty or has exactly [expectedLength] digits;
     * otherwise shows an error on the field.
     */
    private fun showSettingsDialogValidateOptionalDigits(activity: MainActivity, editText: EditText, value: String, expectedLength: Int): Boolean {
        // Accepts an empty value, or one of exactly the expected length made only of digits. For
        // example, with length 3, "044" passes while "04" and "04a" fail.
        if (value.isEmpty() || (value.length == expectedLength && value.all { it.isDigit() })) {
            return true
        }
        // The error text is filled in with the required length and attached to the field, which
        // then takes focus.
        editText.error = activity.getString(R.string.manual_entry_default_invalid, expectedLength)
        editText.requestFocus()
        return false
    }

    /**
     * The equality test fires once, when the final callback arrives. The dialog always closes
     * then, but the success toast appears only if no write reported failure.
     */
    fun showSettingsDialogCheckCompletion(operationsCompleted: Ref.IntRef, operationsToComplete: Ref.IntRef, hasError: Ref.BooleanRef, activity: MainActivity, dialog: AlertDialog) {
        if (operationsCompleted.element == operationsToComplete.element) {
            if (!hasError.element) {
                Toast.makeText(activity, activity.getString(R.string.settings_apply_success), Toast.LENGTH_SHORT).show()
            }
            dialog.dismiss()
        }
    }

    /**
     * Updates the device name display for the given MAC address.
     */
    private fun updateDeviceNameDisplay(textView: TextView, macAddress: String) {
        // Reads the saved name for this MAC; a null or blank name shows the "not set" placeholder
        // instead.
        val prefManager = PreferenceManager.getInstance(this)
        val savedName = prefManager.getGarlezoName(macAddress)

        textView.text = if (savedName.isNullOrBlank()) {
            getString(R.string.device_name_not_set)
        } else {
            savedName
        }
    }

    /**
     * Shows dialog to rename the device, validates uniqueness
     */
    private fun showRenameDeviceDialog(macAddress: String, nameTextView: TextView) {
        // The dialog's field starts with the saved name, or empty when none is stored.
        val prefManager = PreferenceManager.getInstance(this)
        val input = EditText(this).apply {
            // Load existing name or leave empty
            setText(prefManager.getGarlezoName(macAddress) ?: "")
            hint = getString(R.string.device_name_hint)
        }

        AlertDialog.Builder(this)
            .setTitle(getString(R.string.device_name_title))
            .setView(input)
            .setPositiveButton(getString(R.string.button_save)) { _, _ ->
                val newName = input.text.toString().trim()
                // The name is trimmed first, so input made only of spaces is treated as empty and
                // rejected.
                if (newName.isNotEmpty()) {
                    // Check uniqueness (excluding this device)
                    if (prefManager.isGarlezoNameTaken(newName, macAddress)) {
                        Toast.makeText(this, getString(R.string.device_name_duplicate), Toast.LENGTH_SHORT).show()
                    } else {
                        prefManager.saveGarlezoName(macAddress, newName)
                        updateDeviceNameDisplay(nameTextView, macAddress)
                        // Both the name label in the dialog and the connected-device label are
                        // refreshed after saving.
                        binding.textViewConnectedDevice.text = getDisplayNameForMac(macAddress)
                    }
                } else {
                    Toast.makeText(this, getString(R.string.device_name_empty), Toast.LENGTH_SHORT).show()
                }
            }
            .setNegativeButton(getString(R.string.button_cancel), null)
            .show()
    }

    private fun getDisplayNameForMac(macAddress: String?): String {
        // A blank MAC shows the "unknown" label; otherwise the saved name is shown, or the raw MAC
        // when no name is stored.
        if (macAddress.isNullOrBlank()) return getString(R.string.device_unknown_name)
        return PreferenceManager.getInstance(this).getGarlezoName(macAddress) ?: macAddress
    }

    // ========================================================================
    // Scanner methods
    // ========================================================================

    private fun toggleScanner() {
        // Guards every later bleManager call in this method, since the property may not be
        // assigned yet.
        if (!::bleManager.isInitialized) {
            Toast.makeText(this, getString(R.string.garlezo_not_connected), Toast.LENGTH_SHORT).show()
            return
        }

        // If sleeping, wake up first: set pending flag and wake
        if (bleManager.isSleeping()) {
            // The wake path runs before the connection and double-press checks. It leaves the
            // button disabled and the screen in loading state while the device wakes.
            pendingScannerActivationAfterWake = true

            // Immediately show loading state
            setScannerState(ScannerState.LOADING)
            isButtonEnabled = false
            showLoadingState()
            binding.textViewLoadingMessage.text = getString(R.string.waking_reader)

            // Wake up
            bleManager.wakeSavedDevice()
            return
        }

        // Reached only when the device is awake, so an unconnected reader is reported rather than
        // woken.
        if (!bleManager.isConnected()) {
            Toast.makeText(this, getString(R.string.garlezo_not_connected), Toast.LENGTH_SHORT).show()
            return
        }

        // Prevent double press
        if (!isButtonEnabled) {
            // isButtonEnabled is false while an earlier command is pending, so repeated presses
            // are ignored.
            return
        }

        // Trigger button animation
        animateButtonClick()

        // Set state to loading
        setScannerState(ScannerState.LOADING)
        isButtonEnabled = false

        // Toggle: if currently ON, turn OFF; if OFF, turn ON
        val newState = !isScannerOn
        debugLog("Toggling scanner to: ${if (newState) "ON" else "OFF"}")

        // On success the button stays disabled and the screen stays in LOADING; only the failure
        // branch re-enables the button here.
        bleManager.writeReadingState(newState) { success ->
            runOnUiThread {
                if (success) {
                    debugLog("Scanner command sent successfully: ${if (newState) "ON" else "OFF"}")

                    // If turning ON, start reading state polling
                    if (newState) {
                        // Polling starts only when turning the scanner on.
                        bleManager.startReadingStatePolling()
                    }

                    // Read the new state back from the device
                    Handler(Looper.getMainLooper()).postDelayed({
                        readCurrentScannerState()
                    }, 500)
                } else {
                    // Failed - revert to previous state
                    setScannerState(if (isScannerOn) ScannerState.ON else ScannerState.OFF)
                    isButtonEnabled = true
                    Toast.makeText(this, getString(R.string.scanner_state_change_error), Toast.LENGTH_SHORT).show()
                }
            }
        }
    }

    /**
     * Updates scanner button appearance based on state.
     */
    private fun updateScannerButton() {
        // Maps the boolean onto the two settled states; LOADING is never chosen here.
        setScannerState(if (isScannerOn) ScannerState.ON else ScannerState.OFF)
    }


    /*
     * Drives a scanner toggle button so it mirrors a reading state held on a BLE device, talking to it
     * through BleManager. setScannerState turns a ScannerState into the button's image, background and
     * enabled flag, then plays a short fade. The two read methods first check that bleManager is
     * initialized and connected, then read the device state and move the result onto the UI thread
     * with runOnUiThread. onDestroy stops scanning and disconnects.
     */
    // Set scanner button state
    private fun setScannerState(state: ScannerState) {
        debugLog("setScannerState called with state: $state")
        scannerState = state
        

        when (state) {
            ScannerState.OFF -> {
                debugLog("Setting scanner button to OFF state (GREEN)")
                // Set Off asset and green background
                binding.buttonScanner.setImageResource(R.drawable.ic_antenna_off)
                binding.buttonScanner.setBackgroundResource(R.drawable.scanner_button_modern_off)
                binding.buttonScanner.isEnabled = true
                isButtonEnabled = true
            }
            ScannerState.ON -> {
                debugLog("Setting scanner button to ON state (ORANGE)")
                // Set On asset (animated pulse) and orange background
                binding.buttonScanner.setImageResource(R.drawable.antenna_pulse_animation)
                binding.buttonScanner.setBackgroundResource(R.drawable.scanner_button_modern_on)
                binding.buttonScanner.isEnabled = true
                isButtonEnabled = true
                
                // Start the animation
                val drawable = binding.buttonScanner.drawable
                // The pulse only starts if the resource inflated as an AnimatedVectorDrawable; any
                // other drawable type stays still.
                if (drawable is AnimatedVectorDrawable) {
                    drawable.start()
                }
            }
            ScannerState.LOADING -> {
                debugLog("Setting scanner button to LOADING state")
                // Set Off asset with the loading background; the button is disabled meanwhile
                binding.buttonScanner.setImageResource(R.drawable.ic_antenna_off)
                binding.buttonScanner.setBackgroundResource(R.drawable.scanner_button_modern_loading)
                // While disabled, taps are ignored until a later setScannerState call sets ON or
                // OFF.
                binding.buttonScanner.isEnabled = false
                isButtonEnabled = false
            }
        }
        
        // Add animation for state change
        animateStateChange()
    }
    


    
    // Animate button click feedback
    private fun animateButtonClick() {
        // scaleDown holds R.anim.scale_up and plays first; when it ends, the listener starts
        // scaleUp, which holds R.anim.scale_down. This gives two chained stages of press feedback.
        val scaleDown = AnimationUtils.loadAnimation(this, R.anim.scale_up)
        val scaleUp = AnimationUtils.loadAnimation(this, R.anim.scale_down)
        
        scaleDown.setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationStart(animation: Animation?) {}
            override fun onAnimationEnd(animation: Animation?) {
                binding.buttonScanner.startAnimation(scaleUp)
            }
            override fun onAnimationRepeat(animation: Animation?) {}
        })
        
        binding.buttonScanner.startAnimation(scaleDown)
    }
    
    // Add smooth animation for state changes
    private fun animateStateChange() {
        // Fade out and fade in effect
        binding.buttonScanner.animate()
            .alpha(0.8f)
            .setDuration(100)
            .withEndAction {
                binding.buttonScanner.animate()
                    .alpha(1.0f)
                    .setDuration(100)
                    .start()
            }
            .start()
    }
    
    // Read initial scanner state from device
    private fun readInitialScannerState() {
        // The isInitialized check keeps a not-yet-assigned lateinit from throwing. On this early
        // return the button state is left unchanged.
        if (!::bleManager.isInitialized || !bleManager.isConnected()) {
            debugLog("Cannot read scanner state: BLE not initialized or not connected")
            return
        }
        
        debugLog("Reading initial scanner state...")
        // The callback may arrive off the main thread, so view work is posted with runOnUiThread.
        // A null result means the read failed.
        bleManager.readReadingState { isOn ->
            runOnUiThread {
                if (isOn != null) {
                    debugLog("Initial scanner state read successfully: ${if (isOn) "ON" else "OFF"}")
                    isScannerOn = isOn
                    updateScannerButton()
                    
                    // If scanner is "on", start polling for state changes
                    if (isOn) {
                        // Polling starts only when the device reports ON. An OFF result starts no
                        // polling here.
                        bleManager.startReadingStatePolling()
                    }
                } else {
                    debugLog("Failed to read initial scanner state - keeping default OFF")
                    // Keep the default OFF state if reading failed
                    isScannerOn = false
                    updateScannerButton()
                }
            }
        }
    }
    
    // Read current scanner state to ensure synchronization
    private fun readCurrentScannerState() {
        if (!::bleManager.isInitialized || !bleManager.isConnected()) {
            debugLog("Cannot read current scanner state: BLE not initialized or not connected")
            // Even without a connection, the button is re-enabled and redrawn from isScannerOn, so
            // a LOADING button does not stay stuck.
            isButtonEnabled = true
            setScannerState(if (isScannerOn) ScannerState.ON else ScannerState.OFF)
            return
        }
        
        debugLog("Reading current scanner state for synchronization...")
        bleManager.readReadingState { isOn ->
            runOnUiThread {
                // Always reset button enabled state first
                isButtonEnabled = true
                
                if (isOn != null) {
                    debugLog("Current scanner state read: ${if (isOn) "ON" else "OFF"}")
                    isScannerOn = isOn
                    setScannerState(if (isOn) ScannerState.ON else ScannerState.OFF)
                } else {
                    debugLog("Failed to read current scanner state - keeping current state")
                    // If reading fails, set to current state without polling
                    setScannerState(if (isScannerOn) ScannerState.ON else ScannerState.OFF)
                }
            }
        }
    }
    
    override fun onDestroy() {
        super.onDestroy()
        // onDestroy can run before bleManager is assigned, so the same lateinit check guards it.
        // Scanning is stopped before the connection is dropped.
        if (::bleManager.isInitialized) {
            bleManager.stopScan()
            bleManager.disconnect()
        }
    }
}

/**
 * "2" gives true. "0", "256", "" and "abc" give false because they are out of range or do not
 * parse. " 5" also gives false because toIntOrNull does not trim whitespace.
 */
private fun isConsecutiveLoopRereadValueValid(
    editTextConsecutiveLoopRereadValue: EditText
): Boolean {
    val valueText = editTextConsecutiveLoopRereadValue.text.toString()
    val value = valueText.toIntOrNull()
    return value != null && value in 1..255
}

/**
 * Nulling the box after cancelling lets the next start call build a fresh animator. The saved
 * tint list is restored as it was, including null.
 */
private fun stopConsecutiveLoopRereadErrorState(
    consecutiveLoopRereadErrorAnimator: Ref.ObjectRef<ValueAnimator?>,
    editTextConsecutiveLoopRereadValue: EditText,
    consecutiveLoopRereadDefaultTintList: ColorStateList?
) {
    consecutiveLoopRereadErrorAnimator.element?.cancel()
    consecutiveLoopRereadErrorAnimator.element = null
    editTextConsecutiveLoopRereadValue.backgroundTintList = consecutiveLoopRereadDefaultTintList
}

private fun startConsecutiveLoopRereadErrorState(
    consecutiveLoopRereadErrorAnimator: Ref.ObjectRef<ValueAnimator?>,
    consecutiveLoopRereadDefaultTintColor: Int,
    consecutiveLoopRereadErrorTintColor: Int,
    editTextConsecutiveLoopRereadValue: EditText
) {
    // Calls made while a pulse is already running keep the existing animator, so repeated
    // triggers never stack several infinite animators on one field.
    if (consecutiveLoopRereadErrorAnimator.element?.isRunning == true) return

    val animator = ValueAnimator.ofArgb(
        consecutiveLoopRereadDefaultTintColor,
        consecutiveLoopRereadErrorTintColor,
        consecutiveLoopRereadDefaultTintColor
    ).apply {
        // One default-to-error-to-default cycle takes 700 ms and repeats without end until
        // stopConsecutiveLoopRereadErrorState cancels it through the shared box.
        duration = 700
        repeatCount = ValueAnimator.INFINITE
        addUpdateListener { animator ->
            val animatedColor = animator.animatedValue as Int
            editTextConsecutiveLoopRereadValue.backgroundTintList = ColorStateList.valueOf(animatedColor)
        }
        start()
    }

    // The box is the only handle to the running animator, so the stop helper depends on this
    // assignment.
    consecutiveLoopRereadErrorAnimator.element = animator
}

/**
 * An unchecked switch always clears the error, even when the text is invalid. Only a checked
 * switch with an invalid value starts the pulse.
 */
fun updateConsecutiveLoopRereadErrorState(
    switchConsecutiveLoopReread: Switch,
    editTextConsecutiveLoopRereadValue: EditText,
    consecutiveLoopRereadErrorAnimator: Ref.ObjectRef<ValueAnimator?>,
    consecutiveLoopRereadDefaultTintColor: Int,
    consecutiveLoopRereadErrorTintColor: Int,
    consecutiveLoopRereadDefaultTintList: ColorStateList?
) {
    val hasInvalidConsecutiveLoopRereadValue =
        switchConsecutiveLoopReread.isChecked &&
            !isConsecutiveLoopRereadValueValid(editTextConsecutiveLoopRereadValue)

    if (hasInvalidConsecutiveLoopRereadValue) {
        startConsecutiveLoopRereadErrorState(
            consecutiveLoopRereadErrorAnimator,
            consecutiveLoopRereadDefaultTintColor,
            consecutiveLoopRereadErrorTintColor,
            editTextConsecutiveLoopRereadValue
        )
    } else {
        stopConsecutiveLoopRereadErrorState(
            consecutiveLoopRereadErrorAnimator,
            editTextConsecutiveLoopRereadValue,
            consecutiveLoopRereadDefaultTintList
        )
    }
}
