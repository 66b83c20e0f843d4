/*
 * Turns a ChipList into a JSON transfer event with Gson. serialize groups the list's non-empty
 * chips by quay into MqttQuayPayload entries, each holding numbered MqttChipPayload items. It then
 * wraps them with list-level counts, status flags and UTC timestamps in an MqttListPayload.
 */
package com.garlezo.app.mqtt

import com.google.gson.Gson
import com.garlezo.app.ChipList
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.UUID

class MqttListSerializer(
    private val gson: Gson = Gson()
) {

    fun serialize(list: ChipList, sentAt: Date = Date()): String {
        // quayCount is clamped, so 0 gives quay 1 only and 3 gives quays 1 and 2; chips whose
        // quayNumber falls outside that range are left out.
        val quays = (1..list.quayCount.coerceIn(1, 2)).map { quayNumber ->
            val chips = list.chips
                .filter { !it.isEmptySlot && it.quayNumber == quayNumber }
                .mapIndexed { index, chip ->
                    val decoded = chip.decodeChipId()
                    // Position is 1-based within the quay after empty slots are dropped; decoded
                    // fields stay null unless the chip id decodes as valid.
                    MqttChipPayload(
                        position = index + 1,
                        chipId = chip.chipId,
                        source = if (chip.isManualEntry) "manual" else "scan",
                        scannedAt = chip.timestamp.formatIso(),
                        comment = chip.comment,
                        countryCode = decoded.countryCode.takeIf { decoded.isValid },
                        retag = decoded.retag.takeIf { decoded.isValid },
                        indicator = decoded.indicator.takeIf { decoded.isValid },
                        number = decoded.number.takeIf { decoded.isValid }
                    )
                }

            // With a target of 10, a quay holding 10 or 12 chips counts as complete.
            MqttQuayPayload(
                quayNumber = quayNumber,
                targetCount = list.targetCount,
                chipCount = chips.size,
                complete = chips.size >= list.targetCount,
                chips = chips
            )
        }

        val payload = MqttListPayload(
            schemaVersion = 2,
            eventType = "list.transferred",
            eventId = UUID.randomUUID().toString(),
            sentAt = sentAt.formatIso(),
            listId = list.id,
            name = list.name,
            createdAt = list.createdAt.formatIso(),
            updatedAt = list.lastModified.formatIso(),
            status = if (list.completedEarly) "completed_early" else "complete",
            quayCount = list.quayCount.coerceIn(1, 2),
            targetCountPerQuay = list.targetCount,
            totalTargetCount = list.totalTargetCount,
            chipCount = list.chipCount,
            complete = list.isComplete,
            quotaReached = list.quotaReached,
            completedEarly = list.completedEarly,
            quays = quays
        )

        return gson.toJson(payload)
    }

    private fun Date.formatIso(): String {
        // A new formatter per call avoids sharing a SimpleDateFormat, which is not thread-safe;
        // UTC makes the literal Z suffix correct.
        val formatter = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US)
        formatter.timeZone = TimeZone.getTimeZone("UTC")
        return formatter.format(this)
    }
}
