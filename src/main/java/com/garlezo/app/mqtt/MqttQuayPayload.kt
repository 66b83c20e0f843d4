/*
 * One quay's counts, completeness flag and numbered chips within a serialized list.
 */
package com.garlezo.app.mqtt

data class MqttQuayPayload(
    val quayNumber: Int,
    val targetCount: Int,
    val chipCount: Int,
    val complete: Boolean,
    val chips: List<MqttChipPayload>
)
