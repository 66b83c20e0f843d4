package com.garlezo.app.mqtt

/**
 * Broker connection settings. The clientId is made once per installation by MqttSettingsStore.
 */
data class MqttSettings(
    val enabled: Boolean = false,
    val host: String = "",
    val port: Int = 1883,
    val username: String = "",
    val password: String = "",
    val useTls: Boolean = false,
    val clientId: String = ""
) {
    /** Enabled, with every field a connection needs. */
    val isConfigured: Boolean
        get() = enabled && host.isNotBlank() && port in 1..65535 &&
            username.isNotBlank() && password.isNotBlank() && clientId.isNotBlank()
}
