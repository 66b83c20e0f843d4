/*
 * Maps a language code to a fixed locale, makes it the JVM default and writes it into the given
 * context's resources configuration; the activity variant then recreates the activity so its
 * screens reload in that locale. The display list offers the same four codes as the locale map.
 */
package com.garlezo.app

import android.app.Activity
import android.content.Context
import android.content.res.Configuration
import android.os.Build
import android.os.LocaleList
import java.util.Locale

object LanguageManager {

    private val SUPPORTED_LANGUAGES = mapOf(
        "fr" to Locale("fr", "FR"),
        "en" to Locale("en", "US"),
        "es" to Locale("es", "ES"),
        "el" to Locale("el", "GR")
    )

    fun applyLanguage(context: Context, languageCode: String) {
        // An unknown code, such as "de", falls back to the French locale.
        val locale = SUPPORTED_LANGUAGES[languageCode] ?: SUPPORTED_LANGUAGES["fr"]!!

        Locale.setDefault(locale)

        val config = Configuration()

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            val localeList = LocaleList(locale)
            config.setLocales(localeList)
        } else {
            @Suppress("DEPRECATION")
            config.locale = locale
        }

        val resources = context.resources
        @Suppress("DEPRECATION")
        resources.updateConfiguration(config, resources.displayMetrics)
    }

    fun applyLanguageAndRefreshActivity(activity: Activity, languageCode: String) {
        applyLanguage(activity, languageCode)
        // Recreation comes after applyLanguage so the rebuilt activity reads the already-updated
        // resources.
        activity.recreate()
    }

    fun getAvailableLanguages(): List<LanguageInfo> {
        return listOf(
            LanguageInfo("fr", "🇫🇷 Français"),
            LanguageInfo("en", "🇬🇧 English"),
            LanguageInfo("es", "🇪🇸 Español"),
            LanguageInfo("el", "🇬🇷 Ελληνικά")
        )
    }

    data class LanguageInfo(
        val code: String,
        val displayName: String
    )
}
