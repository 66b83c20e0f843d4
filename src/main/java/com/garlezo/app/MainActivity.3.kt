/*
 * Receives BLE device callbacks and turns them into screen updates: connection states, the scanner
 * button's on/off state, battery level and firmware version. It also hosts the settings menu, with
 * a language picker and a two-stage MQTT flow. The MQTT flow shows an activation dialog until the
 * stored settings are enabled, then a configuration dialog that validates input and saves it or
 * disables MQTT. Callback overrides hop onto the main thread before touching views. The scanner
 * button's state lives in three fields that the reading-state callback keeps in step, sometimes
 * after an animation delay.
 */
package com.garlezo.app

import android.os.Handler
import android.os.Looper
import android.text.InputType
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Switch
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import com.garlezo.app.databinding.ActivityMainBinding
import com.garlezo.app.mqtt.MqttSettings
import com.garlezo.app.mqtt.MqttSettingsStore
import kotlin.text.toIntOrNull

/**
 * Every override that touches views wraps its work in runOnUiThread, so views are only updated on
 * the main thread whichever thread delivers the callback.
 */
class MainActivity : AppCompatActivity(), BleManager.BleCallback {

    companion object

    private lateinit var binding: ActivityMainBinding
    private lateinit var bleManager: BleManager
    /**
     * Last reading state applied to the button; each incoming notification is compared against it
     * to decide whether to animate.
     */
    private var isScannerOn = false
    /**
     * Kept in step with binding.buttonScanner.isEnabled; both are set back to true together when a
     * LOADING state is cleared.
     */
    private var isButtonEnabled = true
    /**
     * Visual state of the scanner button, changed only through setScannerState; LOADING is cleared
     * when the next reading-state notification arrives.
     */
    private var scannerState = ScannerState.OFF

    enum class ScannerState {
        OFF, ON, LOADING
    }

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
        val textView = findViewById<android.widget.TextView>(R.id.textViewBatteryLevel)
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
        val textView = findViewById<android.widget.TextView>(R.id.textViewFirmwareVersion)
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

}
