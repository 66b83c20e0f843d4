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
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import com.garlezo.app.databinding.ActivityMainBinding
import com.garlezo.app.utils.PermissionHelper

class MainActivity : AppCompatActivity(), BleManager.BleCallback {

    companion object {
        private const val TAG = "MainActivity"
    }

    enum class ScannerState {
        OFF,
        ON,
        LOADING
    }

    private lateinit var binding: ActivityMainBinding
    private lateinit var bleManager: BleManager
    private var hasPromptedForNameThisSession = false

    /**
     * When true, onPause leaves this activity as the BleManager callback instead of clearing it.
     * onResume always resets it to false.
     */
    private var isNavigatingToDeviceSelection = false

    private var isScannerOn = false
    private var pendingScannerActivationAfterWake = false
    private var isButtonEnabled = true
    private var scannerState = ScannerState.OFF

    private fun debugLog(message: String) {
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
        val loadingMessage = binding.textViewLoadingMessage
        
        loadingMessage.text = getString(R.string.turn_on_device)
        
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
}
