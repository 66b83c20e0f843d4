/*
 * Converts Date values for Gson: each date is written as epoch milliseconds, and reading accepts a
 * JSON null, a number, or a string. Strings are tried as milliseconds, then as the ISO pattern,
 * then as a medium date-time in each listed locale. A ParseException is thrown when none of these
 * match.
 */
package com.garlezo.app

import com.google.gson.TypeAdapter
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonToken
import com.google.gson.stream.JsonWriter
import java.text.DateFormat
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Formats des dates :
 *   - à l'écriture : millis Long,
 *   - à la lecture d'un Long : millis,
 *   - à la lecture d'une String : millis, ISO 8601 ou format JDK lisible.
 */
class RobustDateAdapter : TypeAdapter<Date>() {

    private val isoFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.US)

    override fun write(out: JsonWriter, value: Date?) {
        if (value == null) out.nullValue() else out.value(value.time)
    }

    override fun read(reader: JsonReader): Date? = when (reader.peek()) {
        JsonToken.NULL -> {
            reader.nextNull()
            null
        }
        JsonToken.NUMBER -> Date(reader.nextLong())
        else -> parseLegacy(reader.nextString())
    }

    private fun parseLegacy(text: String): Date {
        text.toLongOrNull()?.let { return Date(it) }
        // SimpleDateFormat is not thread-safe, so the shared instance is locked during parsing; a
        // failed parse yields null and moves on to the locales.
        synchronized(isoFormat) {
            runCatching { isoFormat.parse(text) }.getOrNull()?.let { return it }
        }
        // A new format is built for each locale, the first successful parse wins, and a
        // ParseException only moves on to the next locale.
        for (locale in ListManager.LEGACY_LOCALES) {
            val format = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM, locale)
            try {
                format.parse(text)?.let { return it }
            } catch (_: ParseException) {
            }
        }
        throw ParseException("Date illisible : $text", 0)
    }
}
