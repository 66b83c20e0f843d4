/*
 * Runs the main screen for a BLE reader and relays the user's choices to the device through
 * BleManager. The settings handler validates every dialog field, saves the manual-entry defaults
 * locally, then starts one asynchronous write per setting. It counts the write callbacks and
 * dismisses the dialog once the last one reports back. The rename dialog stores a unique name per
 * MAC address and refreshes both name displays. The scanner toggle either wakes a sleeping device
 * or sends the new reading state, sharing isScannerOn, isButtonEnabled and the pending-wake flag
 * across these steps.
 */
package com.garlezo.app

import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.Switch
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import com.garlezo.app.databinding.ActivityMainBinding
import kotlin.jvm.internal.Ref

/**
 * Implements BleManager.BleCallback, so an instance of this activity can be handed to BleManager
 * as its callback.
 */
class MainActivity : AppCompatActivity(), BleManager.BleCallback {

    companion object {}

    // ========================================================================
    // Type Definitions
    // ========================================================================

    /**
     * Enum for scanner state.
     */
    enum class ScannerState {
        OFF,
        ON,
        /**
         * LOADING is shown while a command is in flight and the toggle button is disabled.
         */
        LOADING
    }

    // ========================================================================
    // Properties
    // ========================================================================

    private lateinit var binding: ActivityMainBinding
    /**
     * Assigned after construction; toggleScanner checks isInitialized before touching it, while
     * the settings handler reaches it through the activity with no such check.
     */
    private lateinit var bleManager: BleManager

    // Scanner state
    private var isScannerOn = false
    /**
     * Set by toggleScanner when the device is asleep, to record that the user pressed the scanner
     * button and the device was woken first.
     */
    private var pendingScannerActivationAfterWake = false

    // Button enabled state (prevents double press)
    private var isButtonEnabled = true

    // ========================================================================
    // Settings dialog
    // ========================================================================

    /**
     * Validates the settings dialog input and writes the settings to the device.
     */
    private fun showSettingsDialogLambda(readingMode: Ref.BooleanRef, switchBeepEnabled: Switch, editTextDuration: EditText, editTextSleepDuration: EditText, switchConsecutiveLoopReread: Switch, editTextConsecutiveLoopRereadValue: EditText, editTextDefaultCountryCode: EditText, editTextDefaultRetag: EditText, editTextDefaultIndicator: EditText, activity: MainActivity, isConsecutiveLoopRereadSupported: Ref.BooleanRef, initialReadingMode: Ref.BooleanRef, preferenceManager: PreferenceManager, isConsecutiveLoopRereadRealSupported: Ref.BooleanRef, isConsecutiveLoopRereadDevMode: Ref.BooleanRef, dialog: AlertDialog, view: View) {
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
            manualDefaultsValid = true && showSettingsDialogValidateOptionalDigits(activity, editTextDefaultRetag, defaultRetag, 1)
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
                            showSettingsDialogHighlightInvalidConsecutiveLoopRereadInput(editTextConsecutiveLoopRereadValue, activity)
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
                        showSettingsDialogHighlightInvalidConsecutiveLoopRereadInput(editTextConsecutiveLoopRereadValue, activity)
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

            // Ref holders let the nested function and the write callbacks update shared counters.
            val operationsCompleted = Ref.IntRef()
            val hasError = Ref.BooleanRef()

            activity.debugLog("Total operations to complete: ${operationsToComplete.element} (mode: ${if (newMode) "continuous" else "on-demand"}, duration write: ${!newMode && newDuration != null}, consecutive reread write: ${isConsecutiveLoopRereadRealSupported.element && newConsecutiveLoopRereadValue != null})")

            // Counts a finished write and dismisses the dialog once all writes are done
            fun onOperationComplete(success: Boolean) {
                // Counting and the completion check run on the UI thread, so the counter and the
                // dialog are always updated from one thread.
                activity.runOnUiThread {
                    operationsCompleted.element++
                    if (!success) {
                        hasError.element = true
                    }
                    // Called after every callback; only the call that brings the count up to the
                    // total does anything.
                    showSettingsDialogCheckCompletion(operationsCompleted, operationsToComplete, hasError, activity, dialog)
                }
            }

            // 1. Write reading mode to device
            activity.bleManager.writeReadingMode(newMode) { success: Boolean -> onOperationComplete(success) }

            // 2. Write sequence depends on mode
            if (!newMode) {
                // On-demand: Write reading duration
                if (newDuration != null) {
                    activity.debugLog("Writing reading duration: ${newDuration} seconds")
                    // newDuration is known to be non-null here, which is the same condition that
                    // added this write to the total.
                    activity.bleManager.writeReadingDuration(newDuration) { success: Boolean -> onOperationComplete(success) }
                }
            } else {
                // Continuous mode: Skip duration write (not applicable)
                activity.debugLog("Skipping reading duration write (continuous mode)")
            }

            // 3. Write beep setting (for all modes)
            activity.bleManager.writeBeepEnabled(newBeepEnabled) { success: Boolean -> onOperationComplete(success) }

            // 4. Write system off duration (for all modes)
            activity.debugLog("Writing sleep duration: ${newSleepDuration} seconds")
            // Sleep duration is always written when the inputs are valid; it is one of the three
            // fixed operations in the count.
            activity.bleManager.writeSleepDuration(newSleepDuration) { success: Boolean -> onOperationComplete(success) }

            // 5. Write consecutive loop re-read mode
            if (isConsecutiveLoopRereadRealSupported.element && newConsecutiveLoopRereadValue != null) {
                activity.debugLog("Writing consecutive loop reread delay: $newConsecutiveLoopRereadValue")
                // The delay is 0 when the switch is off, 1 to 255 when it is on, or 2 when
                // switching from continuous back to on-demand.
                activity.bleManager.writeConsecutiveLoopRereadDelay(newConsecutiveLoopRereadValue) { success: Boolean -> onOperationComplete(success) }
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
        val nameToSave = prefManager.getGarlezoName(macAddress)

        textView.text = if (nameToSave.isNullOrBlank()) {
            getString(R.string.device_name_not_set)
        } else {
            nameToSave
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

    private fun getDisplayNameForMac(macAddress: String): String {
        // A blank MAC shows the "unknown" label; otherwise the saved name is shown, or the raw MAC
        // when no name is stored.
        if (macAddress.isBlank()) return getString(R.string.device_unknown_name)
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

}
