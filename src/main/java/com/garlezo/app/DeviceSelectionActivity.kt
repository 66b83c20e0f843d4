/*
 * Lets the user scan for nearby BLE devices, pick one from a list and connect to it, then opens
 * MainActivity once the connection is reported. The refresh button calls startScan, which asks for
 * any missing Bluetooth permissions through the launcher and, once they are granted, runs
 * performScan. performScan stops reconnection and any running scan, clears the list and switches
 * the views into a searching state. Results arrive through the BleCallback methods, which move
 * onto the UI thread before touching the adapter or views. The searching state ends on
 * onScanCompleted or when a 4000 ms timeout runnable fires, and both paths restore the idle button
 * and the empty-list message.
 */
package com.garlezo.app

import android.bluetooth.BluetoothDevice
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.View
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import com.garlezo.app.databinding.ActivityDeviceSelectionBinding
import com.garlezo.app.utils.PermissionHelper

class DeviceSelectionActivity : AppCompatActivity(), BleManager.BleCallback {

    companion object {
        private const val TAG = "DeviceSelectionActivity"
        /**
         * Upper bound on how long the searching UI stays up, counted from a successful
         * bleManager.startScan, whatever scan length BleManager itself uses.
         */
        private const val SCAN_UI_TIMEOUT_MS = 4000L
    }
    
    private lateinit var binding: ActivityDeviceSelectionBinding
    private lateinit var deviceAdapter: DeviceAdapter
    private lateinit var bleManager: BleManager
    /**
     * Bound to the main looper so the timeout runnable can touch views; the runnable is kept in
     * the next field so a new scan, onScanCompleted or onDestroy can cancel it.
     */
    private val scanTimeoutHandler = Handler(Looper.getMainLooper())
    private var scanTimeoutRunnable: Runnable? = null


    /**
     * Registered as a field initializer because the Activity Result API requires registration
     * before the activity reaches STARTED.
     */
    private val requestPermissionLauncher = registerForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { permissions ->
        val allGranted = permissions.values.all { it }
        if (allGranted) {
            Log.d(TAG, "All permissions granted, starting scan")
            performScan()
        } else {
            Toast.makeText(this, getString(R.string.permissions_bluetooth_required), Toast.LENGTH_LONG).show()
            // Clear any potential scanning state on permission failure
            binding.layoutScanning.visibility = View.GONE
            binding.buttonRefresh.isEnabled = true
            binding.buttonRefresh.text = getString(R.string.search_devices)
        }
    }
    
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Log.d(TAG, "onCreate called")

        // Any exception during setup finishes the activity instead of crashing, which can leave
        // bleManager unset; this is why the lifecycle methods check isInitialized.
        try {
            // Apply saved language before setting content view
            val preferenceManager = PreferenceManager.getInstance(this)
            val savedLanguage = preferenceManager.getSavedLanguage()
            // Applied before inflation so the layout's strings resolve in the saved language.
            LanguageManager.applyLanguage(this, savedLanguage)

            binding = ActivityDeviceSelectionBinding.inflate(layoutInflater)
            setContentView(binding.root)
            Log.d(TAG, "Binding and layout set successfully")
            
            // setupUI runs first so deviceAdapter and the views exist before initializeBLE
            // registers this activity for callbacks that use them.
            setupUI()
            initializeBLE()
        } catch (e: Exception) {
            Log.e(TAG, "Error in onCreate", e)
            // Don't crash, just finish the activity
            finish()
        }
    }
    
    override fun onResume() {
        super.onResume()
        if (::bleManager.isInitialized) {
            bleManager.setCallback(this)
        }
    }

    override fun onPause() {
        super.onPause()
        // While paused no BLE events reach this screen, but the posted scan timeout still fires
        // and resets the button, so the UI cannot stay stuck in the searching state.
        if (::bleManager.isInitialized) {
            bleManager.setCallback(null)
        }
    }
    
    private fun setupUI() {
        Log.d(TAG, "setupUI called")
        val preferenceManager = PreferenceManager.getInstance(this)
        deviceAdapter = DeviceAdapter(preferenceManager) { device ->
            Log.d(TAG, "Device clicked: ${device.address}")
            connectToDevice(device)
        }

        binding.recyclerViewDevices.apply {
            layoutManager = LinearLayoutManager(this@DeviceSelectionActivity)
            adapter = deviceAdapter
            Log.d(TAG, "RecyclerView configured with adapter")
        }
        
        binding.buttonRefresh.setOnClickListener {
            startScan()
        }
        
        binding.buttonLanguage.setOnClickListener {
            showLanguageSelector()
        }
        
        // Use the helper method to ensure consistent state
        updateNoDevicesVisibility()
        Log.d(TAG, "setupUI completed")
    }
    
    private fun showLanguageSelector() {
        val languages = LanguageManager.getAvailableLanguages()
        val preferenceManager = PreferenceManager.getInstance(this)
        val currentLanguage = preferenceManager.getSavedLanguage()
        
        val builder = AlertDialog.Builder(this)
            .setTitle(getString(R.string.settings_language))
        
        val languageNames = languages.map { it.displayName }.toTypedArray()
        // If the saved code is not in the list this gives -1, which the dialog treats as no item
        // preselected.
        val selectedIndex = languages.indexOfFirst { it.code == currentLanguage }
        
        builder.setSingleChoiceItems(languageNames, selectedIndex) { dialog, which ->
            val selectedLanguage = languages[which]
            // Saved before applying so the recreated activity reads the new code when onCreate
            // calls getSavedLanguage.
            preferenceManager.saveLanguage(selectedLanguage.code)
            LanguageManager.applyLanguageAndRefreshActivity(this, selectedLanguage.code)
            dialog.dismiss()
        }
        .show()
    }
    
    private fun initializeBLE() {
        Log.d(TAG, "initializeBLE called")
        bleManager = BleManager.getInstance(this)
        bleManager.setCallback(this)
        Log.d(TAG, "BleManager initialized")
    }
    
    private fun connectToDevice(device: BluetoothDevice) {
        // Check connect permission before accessing device.name
        if (PermissionHelper.canConnectBle(this)) {
            Log.d(TAG, "Connecting to device: ${device.name ?: device.address}")
        }
        // Stop auto-reconnection since user is manually selecting a device
        bleManager.stopAutoReconnection()
        bleManager.connectToDevice(device)
    }

    private fun startScan() {
        Log.d(TAG, "startScan called - checking permissions")
        // Ensure manager callback is active (handles edge cases where callback was cleared)
        if (::bleManager.isInitialized) {
            // Restores the callback in case an earlier onPause cleared it and it was never set
            // again.
            bleManager.setCallback(this)
        }
        val missingPermissions = PermissionHelper.missingBlePermissions(this)

        if (missingPermissions.isNotEmpty()) {
            Log.d(TAG, "Missing permissions: $missingPermissions - requesting from user")
            // The launcher's result decides whether performScan runs; on denial it shows a toast
            // and re-enables the button.
            requestPermissionLauncher.launch(missingPermissions.toTypedArray())
        } else {
            Log.d(TAG, "All permissions granted, proceeding with scan")
            performScan()
        }
    }

    private fun performScan() {
        Log.d(TAG, "performScan called")
        // A fresh scan should not be blocked by a reconnect scan.
        bleManager.stopAutoReconnection()
        // Stopping first keeps a running scan from making startScan below return false as already
        // scanning.
        bleManager.stopScan()

        deviceAdapter.clearDevices()
        binding.layoutScanning.visibility = View.VISIBLE
        binding.buttonRefresh.isEnabled = false
        binding.buttonRefresh.text = getString(R.string.searching)
        // With the scanning layout now visible, the empty message stays hidden even though the
        // list was just cleared.
        updateNoDevicesVisibility()

        val didStart = bleManager.startScan()
        // A refused start leaves the UI idle and schedules no timeout, so nothing will later call
        // stopScan for this attempt.
        if (!didStart) {
            Log.d(TAG, "Scan did not start (already scanning or Bluetooth disabled)")
            binding.layoutScanning.visibility = View.GONE
            binding.buttonRefresh.isEnabled = true
            binding.buttonRefresh.text = getString(R.string.search_devices)
            updateNoDevicesVisibility()
            return
        }

        // Ensure scan UI never gets stuck in a "scanning" state
        scanTimeoutRunnable?.let { scanTimeoutHandler.removeCallbacks(it) }
        scanTimeoutRunnable = Runnable {
            Log.d(TAG, "Scan UI timeout reached, forcing stop/reset")
            bleManager.stopScan()
            binding.layoutScanning.visibility = View.GONE
            binding.buttonRefresh.isEnabled = true
            binding.buttonRefresh.text = getString(R.string.search_devices)
            updateNoDevicesVisibility()
        }
        // A scan started at time t has its UI forced back to idle at t+4000 ms, unless
        // onScanCompleted removes this runnable first.
        scanTimeoutHandler.postDelayed(scanTimeoutRunnable!!, SCAN_UI_TIMEOUT_MS)
    }

    private fun updateNoDevicesVisibility() {
        val hasDevices = deviceAdapter.itemCount > 0
        val isScanning = binding.layoutScanning.visibility == View.VISIBLE
        // The message shows only when the list is empty and no scan is shown: for example, 0 items
        // while searching hides it, and 0 items when idle shows it.
        binding.textViewNoDevices.visibility = if (hasDevices || isScanning) View.GONE else View.VISIBLE
    }


    
    // BleCallback implementation
    override fun onDeviceDiscovered(device: BluetoothDevice, rssi: Int) {
        // BleManager may call from any thread, so the adapter and views are only touched inside
        // runOnUiThread.
        runOnUiThread {
            // Reading device.name needs BLUETOOTH_CONNECT from Android 12, so the name is logged
            // only when it may be read.
            if (PermissionHelper.canConnectBle(this)) {
                Log.d(TAG, "Device discovered: ${device.name ?: "Unknown"} (${device.address}) RSSI: $rssi")
            }
            deviceAdapter.addDevice(device)
            Log.d(TAG, "Device added to adapter, total devices: ${deviceAdapter.itemCount}")
            updateNoDevicesVisibility()
        }
    }
    
    override fun onDeviceConnected(device: BluetoothDevice) {
        runOnUiThread {
            Log.d(TAG, "Device connected callback received - returning to MainActivity")
            // After the delay, finish takes this screen off the back stack, so pressing Back in
            // MainActivity does not return here.
            Handler(Looper.getMainLooper()).postDelayed({
                Log.d(TAG, "Connection established, launching MainActivity...")
                val intent = Intent(this@DeviceSelectionActivity, MainActivity::class.java)
                startActivity(intent)
                finish()
            }, 1000) // Wait 1000ms for connection to fully establish
        }
    }
    
    override fun onDeviceDisconnected() {
        runOnUiThread {
            // Stay on device selection screen
        }
    }
    
    override fun onDataReceived(data: String) {
        // Not needed in this activity
    }
    
    override fun onError(error: String) {
        runOnUiThread {
            // Stay on device selection screen
        }
    }
    
    override fun onDebugMessage(message: String) {
        // Not needed in this activity
    }
    
    override fun onAutoReconnectionStarted() {
        // Not used in device selection
    }
    
    override fun onAutoReconnectionProgress(attempt: Int) {
        // Not used in device selection
    }

    override fun onScanCompleted() {
        runOnUiThread {
            Log.d(TAG, "Scan completed")
            // Removing the pending timeout stops it from later calling stopScan or resetting a UI
            // this method has already restored. Nulling it leaves nothing for onDestroy to cancel.
            scanTimeoutRunnable?.let { scanTimeoutHandler.removeCallbacks(it) }
            scanTimeoutRunnable = null
            binding.layoutScanning.visibility = View.GONE
            binding.buttonRefresh.isEnabled = true
            binding.buttonRefresh.text = getString(R.string.search_devices)
            updateNoDevicesVisibility()
        }
    }
    
    override fun onConnectionStateChanged(newState: BleManager.ConnectionState) {
        // Not needed in this activity
    }
    
    override fun onReadingStateChanged(isOn: Boolean) {
        // Not needed in this activity
    }
    
    override fun onBatteryLevelChanged(level: Int) {
        // Not needed in this activity
    }
    
    override fun onFirmwareVersionReceived(version: String) {
        // Not needed in this activity
    }
    
    override fun onDestroy() {
        super.onDestroy()

        if (::bleManager.isInitialized) {
            // The guard covers an onCreate that failed before initializeBLE ran.
            bleManager.stopScan()
        }
        // Cancelling here keeps a pending timeout from touching binding after the activity is
        // gone.
        scanTimeoutRunnable?.let { scanTimeoutHandler.removeCallbacks(it) }
        scanTimeoutRunnable = null
    }
}
