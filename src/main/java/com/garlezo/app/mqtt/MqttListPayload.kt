/*
 * Flat record of a whole list for an MQTT message: event metadata, list status, per-quay and total
 * targets, counts, completion flags and the nested quays list.
 */
package com.garlezo.app.mqtt

data class MqttListPayload(
    val schemaVersion: Int,
    val eventType: String,
    val eventId: String,
    val sentAt: String,
    val listId: String,
    val name: String,
    val createdAt: String,
    val updatedAt: String,
    val status: String,
    val quayCount: Int,
    val targetCountPerQuay: Int,
    val totalTargetCount: Int,
    val chipCount: Int,
    val complete: Boolean,
    val quotaReached: Boolean,
    val completedEarly: Boolean,
    val quays: List<MqttQuayPayload>
)
