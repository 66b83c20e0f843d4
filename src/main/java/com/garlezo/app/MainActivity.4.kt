/*
 * Builds and runs the device settings dialog. It returns early unless a BLE connection is live,
 * inflates the settings layout and fills it from five asynchronous reads through bleManager, plus
 * values from local preferences. State the callbacks share lives in kotlin.jvm.internal.Ref
 * holders: reading mode, support flags, current values, a load counter and the running tint
 * animator. That way the lambdas built here and the helper methods they call all read and write
 * the same cells. A loading layout stays visible until every read has reported; then the content
 * and buttons appear, and the Save handler takes every input at once.
 */
package com.garlezo.app

import android.animation.ValueAnimator
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.Switch
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import kotlin.jvm.internal.Ref

/**
 * Implements BleManager.BleCallback so the manager can report events back to this activity, which
 * also owns the settings dialog and its lifetime.
 */
class MainActivity : AppCompatActivity(), BleManager.BleCallback {

    companion object

    /**
     * lateinit with no initializer here; the settings method checks isInitialized first, so an
     * early call returns instead of throwing UninitializedPropertyAccessException.
     */
    private lateinit var bleManager: BleManager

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
        val editTextDuration = dialogView.findViewById<android.widget.EditText>(R.id.editTextDuration)
        val textViewDurationNote = dialogView.findViewById<TextView>(R.id.textViewDurationNote)
        val layoutConsecutiveLoopReread = dialogView.findViewById<LinearLayout>(R.id.layoutConsecutiveLoopReread)
        val textViewConsecutiveLoopRereadLabel = dialogView.findViewById<TextView>(R.id.textViewConsecutiveLoopRereadLabel)
        val switchConsecutiveLoopReread = dialogView.findViewById<Switch>(R.id.switchConsecutiveLoopReread)
        val layoutConsecutiveLoopRereadValue = dialogView.findViewById<LinearLayout>(R.id.layoutConsecutiveLoopRereadValue)
        val editTextConsecutiveLoopRereadValue = dialogView.findViewById<android.widget.EditText>(R.id.editTextConsecutiveLoopRereadValue)
        val switchBeepEnabled = dialogView.findViewById<Switch>(R.id.switchBeepEnabled)
        val editTextSleepDuration = dialogView.findViewById<android.widget.EditText>(R.id.editTextSleepDuration)
        val editTextDefaultCountryCode = dialogView.findViewById<android.widget.EditText>(R.id.editTextDefaultCountryCode)
        val editTextDefaultRetag = dialogView.findViewById<android.widget.EditText>(R.id.editTextDefaultRetag)
        val editTextDefaultIndicator = dialogView.findViewById<android.widget.EditText>(R.id.editTextDefaultIndicator)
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
        val colorAnimator = Ref.ObjectRef<ValueAnimator>()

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
            showSettingsDialogLambda61(this, readingMode, layoutDuration, textViewDurationNote, dialogView, isConsecutiveLoopRereadSupported, layoutConsecutiveLoopReread, switchConsecutiveLoopReread, layoutConsecutiveLoopRereadValue, it)
        }

        // Receives isApplyingConsecutiveLoopRereadState, so it can tell the programmatic isChecked
        // changes below apart from user taps.
        switchConsecutiveLoopReread.setOnCheckedChangeListener { buttonView, isChecked ->
            showSettingsDialogLambda62(isApplyingConsecutiveLoopRereadState, editTextConsecutiveLoopRereadValue, readingMode, isConsecutiveLoopRereadSupported, layoutConsecutiveLoopReread, switchConsecutiveLoopReread, layoutConsecutiveLoopRereadValue, colorAnimator, defaultTintColor, errorTintColor, defaultTintList, buttonView, isChecked)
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
        val currentBeepEnabled = Ref.ObjectRef<Boolean?>()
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
                    showSettingsDialogUpdateModeDisplay(layoutDuration, textViewDurationNote, dialogView, this, readingMode, isConsecutiveLoopRereadSupported, layoutConsecutiveLoopReread, switchConsecutiveLoopReread, layoutConsecutiveLoopRereadValue, mode)
                } else {
                    Toast.makeText(this, getString(R.string.read_mode_read_error), Toast.LENGTH_SHORT).show()
                    // On error, keep current state in UI (don't change anything)
                }
                // Check if all loading is done
                showSettingsDialogCheckLoadingCompletion(loadingOperationsCompleted, totalLoadingOperations, loadingLayout, contentLayout, buttonLayout)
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
                showSettingsDialogCheckLoadingCompletion(loadingOperationsCompleted, totalLoadingOperations, loadingLayout, contentLayout, buttonLayout)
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
                    showSettingsDialogUpdateConsecutiveLoopRereadDisplay(readingMode, isConsecutiveLoopRereadSupported, layoutConsecutiveLoopReread, switchConsecutiveLoopReread, layoutConsecutiveLoopRereadValue)
                    
                    // Update color based on current state
                    showSettingsDialogUpdateConsecutiveLoopRereadErrorState(switchConsecutiveLoopReread, editTextConsecutiveLoopRereadValue, colorAnimator, defaultTintColor, errorTintColor, defaultTintList)
                    
                    // Check if all loading is done
                    showSettingsDialogCheckLoadingCompletion(loadingOperationsCompleted, totalLoadingOperations, loadingLayout, contentLayout, buttonLayout)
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
            showSettingsDialogUpdateConsecutiveLoopRereadDisplay(readingMode, isConsecutiveLoopRereadSupported, layoutConsecutiveLoopReread, switchConsecutiveLoopReread, layoutConsecutiveLoopRereadValue)
            showSettingsDialogUpdateConsecutiveLoopRereadErrorState(switchConsecutiveLoopReread, editTextConsecutiveLoopRereadValue, colorAnimator, defaultTintColor, errorTintColor, defaultTintList)
            
            // Check if all loading is done
            showSettingsDialogCheckLoadingCompletion(loadingOperationsCompleted, totalLoadingOperations, loadingLayout, contentLayout, buttonLayout)
        } else {
            // Unsupported outside dev mode: same fixed off state, and the display helper is still
            // given the support flags it needs.
            isApplyingConsecutiveLoopRereadState.element = true // Prevent feedback loop
            switchConsecutiveLoopReread.isChecked = false
            editTextConsecutiveLoopRereadValue.setText("2") // Default value
            isApplyingConsecutiveLoopRereadState.element = false
            
            // Update visibility and error state
            showSettingsDialogUpdateConsecutiveLoopRereadDisplay(readingMode, isConsecutiveLoopRereadSupported, layoutConsecutiveLoopReread, switchConsecutiveLoopReread, layoutConsecutiveLoopRereadValue)
            showSettingsDialogUpdateConsecutiveLoopRereadErrorState(switchConsecutiveLoopReread, editTextConsecutiveLoopRereadValue, colorAnimator, defaultTintColor, errorTintColor, defaultTintList)
            
            // Still need to check loading even if not supported
            showSettingsDialogCheckLoadingCompletion(loadingOperationsCompleted, totalLoadingOperations, loadingLayout, contentLayout, buttonLayout)
        }

        // Read beep enabled state
        debugLog("Attempting to read beep enabled state...")
        // The beep read gets the counter and layouts too, so its result also counts toward the
        // five completions.
        showSettingsDialogAttemptBeepRead(this, currentBeepEnabled, switchBeepEnabled, loadingOperationsCompleted, totalLoadingOperations, loadingLayout, contentLayout, buttonLayout)

        // Read sleep duration
        debugLog("Attempting to read sleep duration...")
        // Sleep duration is the fifth read; its value goes into currentSleepDuration and the sleep
        // field.
        showSettingsDialogAttemptSleepDurationRead(this, currentSleepDuration, editTextSleepDuration, loadingOperationsCompleted, totalLoadingOperations, loadingLayout, contentLayout, buttonLayout)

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
                showSettingsDialogLambda65(this, savedMac, textViewDeviceNameValue, btnRenameDevice)
            }
        }

        val appVersionName = "1.6"
        // The version string is inserted through a format resource, so the label text stays in the
        // localized strings.
        textViewAppVersionValue.text = getString(R.string.app_version_format, appVersionName)

        dialogView.findViewById<Button>(R.id.buttonSave).setOnClickListener {
            // Save receives every input view, all the shared Ref holders, the preference manager
            // and the dialog itself, so it can write device and local settings and then close the
            // dialog.
            showSettingsDialogLambda68(readingMode, switchBeepEnabled, editTextDuration, editTextSleepDuration, switchConsecutiveLoopReread, editTextConsecutiveLoopRereadValue, editTextDefaultCountryCode, editTextDefaultRetag, editTextDefaultIndicator, this, isConsecutiveLoopRereadSupported, initialReadingMode, preferenceManager, isConsecutiveLoopRereadRealSupported, isConsecutiveLoopRereadDevMode, dialog, it)
        }

        // Shown while still loading; the read callbacks then fill the fields and swap the loading
        // layout for the content once all five have reported.
        dialog.show()
    }
}
