/*
 * Turns yyyy-MM-dd strings, epoch milliseconds and Date values into display, list-name and CSV
 * text. Every method builds a new SimpleDateFormat in the default locale on each call, so no
 * formatter instance is shared between callers. Where a method wraps its formatting in try, any
 * exception makes it return a fallback string instead of throwing.
 */
package com.garlezo.app.utils

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

object DateUtils {

    /**
     * Shared by getTodayDate and both parsing methods, so changing it changes both what is written
     * and what the formatters accept.
     */
    private const val DATE_PATTERN = "yyyy-MM-dd"
    private const val DISPLAY_DATE_PATTERN = "EEEE, MMMM d"
    private const val DISPLAY_FULL_DATE_PATTERN = "EEEE, MMMM d, yyyy"
    private const val TIME_PATTERN = "h:mm a"
    /**
     * HH is a 24-hour clock, unlike TIME_PATTERN's 12-hour clock with its AM/PM marker.
     */
    private const val DATETIME_PATTERN = "dd/MM/yyyy HH:mm"
    private const val DATETIME_WITH_SECONDS_PATTERN = "dd/MM/yyyy HH:mm:ss"
    private const val LIST_NAME_DATE_PATTERN = "dd-MM-yyyy"
    private const val CSV_DATE_PATTERN = "dd/MM/yyyy"
    private const val CSV_TIME_PATTERN = "HH:mm:ss"

    fun formatFullDate(dateString: String): String {
        return try {
            val inputFormat = SimpleDateFormat(DATE_PATTERN, Locale.getDefault())
            val outputFormat = SimpleDateFormat(DISPLAY_FULL_DATE_PATTERN, Locale.getDefault())
            // A malformed string throws ParseException, which is caught and returns the input
            // unchanged. Parsing is lenient by default, so an out-of-range day or month rolls over
            // instead of failing. Only a null result falls back to the current moment.
            val date = inputFormat.parse(dateString) ?: Date()
            outputFormat.format(date)
        } catch (e: Exception) {
            dateString
        }
    }

    fun formatDate(dateString: String): String {
        return try {
            val inputFormat = SimpleDateFormat(DATE_PATTERN, Locale.getDefault())
            val outputFormat = SimpleDateFormat(DISPLAY_DATE_PATTERN, Locale.getDefault())
            val date = inputFormat.parse(dateString) ?: Date()
            outputFormat.format(date)
        } catch (e: Exception) {
            dateString
        }
    }

    /**
     * The timestamp is read as milliseconds since the epoch.
     */
    fun formatTime(timestamp: Long): String {
        return try {
            val format = SimpleDateFormat(TIME_PATTERN, Locale.getDefault())
            format.format(Date(timestamp))
        } catch (e: Exception) {
            timestamp.toString()
        }
    }

    /**
     * Uses the device's default time zone, so the date can differ from UTC near midnight.
     */
    fun getTodayDate(): String {
        val format = SimpleDateFormat(DATE_PATTERN, Locale.getDefault())
        return format.format(Date())
    }

    fun formatDateTime(date: Date): String {
        return try {
            val format = SimpleDateFormat(DATETIME_PATTERN, Locale.getDefault())
            format.format(date)
        } catch (e: Exception) {
            date.toString()
        }
    }

    fun formatTimeFromDate(date: Date): String {
        return try {
            val format = SimpleDateFormat(TIME_PATTERN, Locale.getDefault())
            format.format(date)
        } catch (e: Exception) {
            date.toString()
        }
    }

    fun formatDateTimeWithSeconds(date: Date): String {
        return try {
            val format = SimpleDateFormat(DATETIME_WITH_SECONDS_PATTERN, Locale.getDefault())
            format.format(date)
        } catch (e: Exception) {
            date.toString()
        }
    }

    fun formatDateTimeForListName(date: Date = Date()): String {
        return try {
            val format = SimpleDateFormat(LIST_NAME_DATE_PATTERN, Locale.getDefault())
            format.format(date)
        } catch (e: Exception) {
            // Unlike the other formatters, this falls back to the raw epoch milliseconds rather
            // than Date.toString.
            date.time.toString()
        }
    }

    fun formatDateForCSV(date: Date): String {
        return try {
            val format = SimpleDateFormat(CSV_DATE_PATTERN, Locale.getDefault())
            format.format(date)
        } catch (e: Exception) {
            date.toString()
        }
    }

    fun formatTimeForCSV(date: Date): String {
        return try {
            val format = SimpleDateFormat(CSV_TIME_PATTERN, Locale.getDefault())
            format.format(date)
        } catch (e: Exception) {
            date.toString()
        }
    }
}
