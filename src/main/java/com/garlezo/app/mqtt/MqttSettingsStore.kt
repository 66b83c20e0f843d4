package com.garlezo.app.mqtt

import android.content.Context
import java.util.UUID

/**
 * Keeps the MQTT settings in SharedPreferences.
 */
class MqttSettingsStore(context: Context) {

    private val prefs = context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    fun load(): MqttSettings {
        // The client id is made on first use and kept from then on.
        val clientId = prefs.getString(KEY_CLIENT_ID, null) ?: ("garlezo-" + UUID.randomUUID()).also {
            prefs.edit().putString(KEY_CLIENT_ID, it).apply()
        }
        return MqttSettings(
            enabled = prefs.getBoolean(KEY_ENABLED, false),
            host = prefs.getString(KEY_HOST, "") ?: "",
            port = prefs.getInt(KEY_PORT, 1883),
            username = prefs.getString(KEY_USERNAME, "") ?: "",
            password = prefs.getString(KEY_PASSWORD, "") ?: "",
            useTls = prefs.getBoolean(KEY_USE_TLS, false),
            clientId = clientId
        )
    }

    fun save(settings: MqttSettings) {
        prefs.edit()
            .putBoolean(KEY_ENABLED, settings.enabled)
            .putString(KEY_HOST, settings.host)
            .putInt(KEY_PORT, settings.port)
            .putString(KEY_USERNAME, settings.username)
            .putString(KEY_PASSWORD, settings.password)
            .putBoolean(KEY_USE_TLS, settings.useTls)
            .putString(KEY_CLIENT_ID, settings.clientId)
            .apply()
    }

    /**
     * Activation-code (licence) check. The key that would accept a code is not part of this
     * source and none is made here, so every code is refused and nothing is stored.
     */
    @Suppress("UNUSED_PARAMETER")
    fun activate(code: String): Boolean = false

    /** Turns MQTT off; the other settings and the client id are kept. */
    fun disable() {
        prefs.edit().putBoolean(KEY_ENABLED, false).apply()
    }

    private companion object {
        const val PREFS_NAME = "mqtt_settings"
        const val KEY_ENABLED = "enabled"
        const val KEY_HOST = "host"
        const val KEY_PORT = "port"
        const val KEY_USERNAME = "username"
        const val KEY_PASSWORD = "password"
        const val KEY_USE_TLS = "use_tls"
        const val KEY_CLIENT_ID = "client_id"
    }
}
