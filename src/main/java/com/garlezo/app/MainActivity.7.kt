/*
 * Drives a scanner toggle button so it mirrors a reading state held on a BLE device, talking to it
 * through BleManager. setScannerState turns a ScannerState into the button's image, background and
 * enabled flag, then plays a short fade. The two read methods first check that bleManager is
 * initialized and connected, then read the device state and move the result onto the UI thread
 * with runOnUiThread. onDestroy stops scanning and disconnects.
 */
package com.garlezo.app

import android.graphics.drawable.AnimatedVectorDrawable
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import androidx.appcompat.app.AppCompatActivity
import com.garlezo.app.databinding.ActivityMainBinding

class MainActivity : AppCompatActivity(), BleManager.BleCallback {
    
    companion object
    
    private lateinit var binding: ActivityMainBinding
    private lateinit var bleManager: BleManager
    /**
     * Holds the last known device state. It can differ from scannerState while the button shows
     * LOADING.
     */
    private var isScannerOn = false
    
    // Scanner button state management
    enum class ScannerState {
        OFF, ON, LOADING
    }
    
    private var scannerState = ScannerState.OFF
    /**
     * Kept equal to binding.buttonScanner.isEnabled by setScannerState. It is false only in
     * LOADING.
     */
    private var isButtonEnabled = true
    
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
        
        scaleDown.setAnimationListener(object : android.view.animation.Animation.AnimationListener {
            override fun onAnimationStart(animation: android.view.animation.Animation?) {}
            override fun onAnimationEnd(animation: android.view.animation.Animation?) {
                binding.buttonScanner.startAnimation(scaleUp)
            }
            override fun onAnimationRepeat(animation: android.view.animation.Animation?) {}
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
