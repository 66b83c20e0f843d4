/*
 * Flat record of one chip for an MQTT message; countryCode, retag, indicator and number may be
 * null.
 */
package com.garlezo.app.mqtt

data class MqttChipPayload(
    val position: Int,
    val chipId: String,
    val source: String,
    val scannedAt: String,
    val comment: String,
    val countryCode: String?,
    val retag: String?,
    val indicator: String?,
    val number: String?
)
