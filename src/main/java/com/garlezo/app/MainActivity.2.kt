/*
 * Shows the live state of a connected Garlezo over BLE and routes the user to
 * DeviceSelectionActivity when the device is forgotten or disconnected. As BleManager's callback,
 * it receives connection, data and error events, possibly off the main thread, and moves each onto
 * the UI thread before touching views or flags. The fields below are shared by those callbacks and
 * the click handlers: they stop navigation from running twice, limit the naming dialog to once per
 * connection, and start the scanner after a reconnect. bleManager is lateinit, so most methods
 * check isInitialized before using it.
 */
package com.garlezo.app

import android.bluetooth.BluetoothDevice
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import com.garlezo.app.databinding.ActivityMainBinding

/**
 * Every BleManager.BleCallback override wraps its body in runOnUiThread, so each one can safely
 * change views and the flags below whatever thread BleManager calls it from.
 */
class MainActivity : AppCompatActivity(), BleManager.BleCallback {
    
    companion object
    
    private lateinit var binding: ActivityMainBinding
    private lateinit var bleManager: BleManager
    /**
     * When true, the next onDeviceConnected starts the scanner through toggleScanner after a
     * delay. The delayed block clears it first, so one reconnect triggers at most one toggle.
     */
    private var pendingScannerActivationAfterWake = false
    private var isScannerOn = false
    private var isButtonEnabled = true
    /**
     * Shared by both naming-prompt methods, so only one naming dialog appears per connection.
     * onDeviceDisconnected resets it, which lets the prompt show again on the next connection.
     */
    private var hasPromptedForNameThisSession = false
    /**
     * Every path to DeviceSelectionActivity sets this. Once it is true, any later
     * goToDeviceSelection call on this instance returns without starting a second activity.
     */
    private var isNavigatingToDeviceSelection = false // Prevent duplicate navigation
    
    // State management for scanner button
    enum class ScannerState {
        OFF,    // Scanner is off, button shows normal state
        ON,     // Scanner is on, button shows active state
        LOADING // Scanner is connecting/starting up, button shows loading state
    }
    /**
     * Starts as OFF. onDeviceDisconnected forces it back to OFF when the device disconnected while
     * sleeping.
     */
    private var scannerState = ScannerState.OFF
    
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
        // enableViewHierarchy takes a View, so the binding's layout is passed through that type to
        // enable it and all of its children.
        enableViewHierarchy(binding.layoutConnectedInfo as View)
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
}
