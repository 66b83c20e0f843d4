/*
 * Holds one chip entry, scanned or typed in, with its quay and comment, and formats its name,
 * source and timestamp through DateUtils. A companion factory makes placeholder entries that mark
 * an empty slot.
 */
package com.garlezo.app

import android.content.Context
import com.garlezo.app.utils.DateUtils
import java.util.Date
import java.util.UUID

/**
 * Data class représentant une puce scannée
 */
data class ScannedChip(
    val chipId: String,
    val timestamp: Date,
    val chipName: String? = null,
    val isManualEntry: Boolean = false, // true si saisie manuelle, false si scan
    var comment: String = "",
    val quayNumber: Int = 1, // Numéro du quai (1, 2, 3, etc.)
    val isEmptySlot: Boolean = false,
    val emptySlotId: String? = null
) {
    fun getFormattedTimestamp(): String {
        return DateUtils.formatDateTimeWithSeconds(timestamp)
    }

    fun getDisplayName(): String {
        // Falls back to the raw chip id, which is blank for an emptySlot entry.
        return chipName ?: chipId
    }

    /**
     * Fixed French text; getSourceTypeLabel makes the same choice from string resources.
     */
    fun getSourceType(): String {
        return if (isManualEntry) "Saisie manuelle" else "Scan"
    }

    fun getSourceTypeLabel(context: Context): String {
        return if (isManualEntry) context.getString(R.string.chip_source_manual) else context.getString(R.string.chip_source_scan)
    }

    fun getFormattedDate(): String {
        return DateUtils.formatDateForCSV(timestamp)
    }

    fun getFormattedTime(): String {
        return DateUtils.formatTimeForCSV(timestamp)
    }
    
    fun decodeChipId(): ChipDecoding {
        return ChipDecoding.decode(chipId)
    }

    companion object {
        /**
         * A fresh UUID on each call keeps otherwise equal empty slots distinct, since their chipId
         * is always blank.
         */
        fun emptySlot(timestamp: Date, quayNumber: Int = 1): ScannedChip {
            return ScannedChip(
                chipId = "",
                timestamp = timestamp,
                quayNumber = quayNumber,
                isEmptySlot = true,
                emptySlotId = UUID.randomUUID().toString()
            )
        }
    }
}
