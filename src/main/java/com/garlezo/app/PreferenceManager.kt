package com.garlezo.app

import android.content.Context
import android.content.SharedPreferences
import java.util.Locale

/**
 * Instances exist only through getInstance, so every caller shares one SharedPreferences file.
 */
class PreferenceManager private constructor(context: Context) {
    
    private val sharedPreferences: SharedPreferences = 
        context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
    
    /**
     * Sauvegarde l'adresse MAC de la Garlezo de prédilection
     */
    fun saveGarlezoMacAddress(macAddress: String) {
        sharedPreferences.edit()
            .putString(KEY_SAVED_GARLEZO_MAC, macAddress)
            .apply()
    }
    
    /**
     * Récupère l'adresse MAC de la Garlezo de prédilection
     * @return L'adresse MAC sauvegardée ou null si aucune n'est enregistrée
     */
    fun getSavedGarlezoMacAddress(): String? {
        return sharedPreferences.getString(KEY_SAVED_GARLEZO_MAC, null)
    }
    
    /**
     * Vérifie si une Garlezo de prédilection est sauvegardée
     */
    fun hasSavedGarlezo(): Boolean {
        // An empty stored address counts as no saved device, the same as a missing key.
        return !getSavedGarlezoMacAddress().isNullOrEmpty()
    }
    
    /**
     * Supprime la Garlezo de prédilection sauvegardée
     */
    fun clearSavedGarlezo() {
        sharedPreferences.edit()
            .remove(KEY_SAVED_GARLEZO_MAC)
            .apply()
    }
    
    /**
     * Sauvegarde la langue sélectionnée
     */
    fun saveLanguage(languageCode: String) {
        sharedPreferences.edit()
            .putString(KEY_LANGUAGE, languageCode)
            .apply()
    }
    
    /**
     * Récupère la langue sauvegardée
     * @return Le code de la langue sauvegardée ou "fr" si aucune n'est enregistrée
     */
    fun getSavedLanguage(): String {
        return sharedPreferences.getString(KEY_LANGUAGE, "fr") ?: "fr"
    }
    
    /**
     * Récupère la liste des adresses MAC de tous les devices connus.
     */
    fun getKnownDeviceAddresses(): Set<String> {
        // The set returned by getStringSet must not be modified. toSet gives callers their own
        // copy.
        return sharedPreferences.getStringSet(KEY_KNOWN_DEVICES, emptySet())?.toSet() ?: emptySet()
    }

    /**
     * Ajoute une adresse MAC à la liste des devices connus.
     */
    fun addKnownDeviceAddress(address: String) {
        // A new set is written instead of mutating the stored instance. Adding an address that is
        // already present leaves the contents unchanged.
        val updatedSet = getKnownDeviceAddresses().toMutableSet()
        updatedSet.add(address)
        sharedPreferences.edit()
            .putStringSet(KEY_KNOWN_DEVICES, updatedSet)
            .apply()
    }

    /**
     * Efface la liste des devices connus.
     */
    fun clearKnownDeviceAddresses() {
        sharedPreferences.edit()
            .remove(KEY_KNOWN_DEVICES)
            .apply()
    }

    /**
     * Sauvegarde le nom personnalisé d'un device spécifique (par son adresse MAC)
     */
    fun saveGarlezoName(macAddress: String, name: String) {
        // MAC keys are uppercased with Locale.ROOT, so "aa:bb" and "AA:BB" share one entry
        // whatever the device locale.
        sharedPreferences.edit()
            .putString(KEY_DEVICE_NAME_PREFIX + macAddress.uppercase(Locale.ROOT), name)
            .apply()
    }

    /**
     * Récupère le nom personnalisé d'un device spécifique (par son adresse MAC)
     */
    fun getGarlezoName(macAddress: String): String? {
        return sharedPreferences.getString(KEY_DEVICE_NAME_PREFIX + macAddress.uppercase(Locale.ROOT), null)
    }

    /**
     * Indique si [name] est déjà utilisé par une autre Garlezo enregistrée (insensible à la casse).
     */
    fun isGarlezoNameTaken(name: String, excludeMacAddress: String? = null): Boolean {
        // Both sides are trimmed and lowercased before comparing. A blank name is never reported
        // as taken.
        val normalized = name.trim().lowercase(Locale.ROOT)
        if (normalized.isEmpty()) return false
        val excludeKey =
            excludeMacAddress?.let { KEY_DEVICE_NAME_PREFIX + it.uppercase(Locale.ROOT) }
        // Every stored entry is scanned. Only name-prefixed keys count, and the excluded device's
        // own entry is skipped so that keeping its current name is not a clash. Non-string values
        // are ignored.
        for ((key, value) in sharedPreferences.all) {
            if (!key.startsWith(KEY_DEVICE_NAME_PREFIX)) continue
            if (excludeKey != null && key == excludeKey) continue
            val saved = (value as? String)?.trim()?.lowercase(Locale.ROOT) ?: continue
            if (saved == normalized) return true
        }
        return false
    }
    
    /**
     * Sauvegarde le chip ID de la dernière puce scannée.
     */
    fun saveLastScannedChip(chipId: String) {
        sharedPreferences.edit()
            .putString(KEY_LAST_SCANNED_CHIP, chipId)
            .apply()
    }
    
    /**
     * Récupère le chip ID de la dernière puce scannée.
     */
    fun getLastScannedChip(): String? {
        return sharedPreferences.getString(KEY_LAST_SCANNED_CHIP, null)
    }
    
    fun clearLastScannedChip() {
        sharedPreferences.edit().remove(KEY_LAST_SCANNED_CHIP).apply()
    }

    /** Cible de liste par défaut. */
    fun saveDefaultListTarget(target: Int) {
        // Zero or negative targets are ignored, and the previous value is kept.
        if (target > 0) {
            sharedPreferences.edit().putInt(KEY_DEFAULT_LIST_TARGET, target).apply()
        }
    }

    fun getDefaultListTarget(): Int {
        // The default is 25. Any stored value below 1 is read as 1.
        return sharedPreferences.getInt(KEY_DEFAULT_LIST_TARGET, 25).coerceAtLeast(1)
    }

    /** Nombre de quais (1 ou 2). */
    fun saveDefaultQuayCount(quayCount: Int) {
        // Stored values are clamped, for example 3 is saved as 2 and 0 is saved as 1.
        sharedPreferences.edit()
            .putInt(KEY_DEFAULT_QUAY_COUNT, quayCount.coerceIn(1, 2))
            .apply()
    }

    fun getDefaultQuayCount(): Int {
        // The value is clamped again on read, so an out-of-range stored value still yields 1 or 2.
        return sharedPreferences.getInt(KEY_DEFAULT_QUAY_COUNT, 1).coerceIn(1, 2)
    }

    fun saveManualEntryDefaults(countryCode: String, retag: String, indicator: String) {
        sharedPreferences.edit()
            .putString(KEY_MANUAL_COUNTRY_CODE, countryCode)
            .putString(KEY_MANUAL_RETAG, retag)
            .putString(KEY_MANUAL_INDICATOR, indicator)
            .apply()
    }

    /**
     * Each of these returns an empty string when the value has never been saved.
     */
    fun getManualCountryCode(): String = sharedPreferences.getString(KEY_MANUAL_COUNTRY_CODE, "") ?: ""
    fun getManualRetag(): String = sharedPreferences.getString(KEY_MANUAL_RETAG, "") ?: ""
    fun getManualIndicator(): String = sharedPreferences.getString(KEY_MANUAL_INDICATOR, "") ?: ""

    companion object {
        private const val PREF_NAME = "garlezo_preferences"
        private const val KEY_SAVED_GARLEZO_MAC = "saved_garlezo_mac_address"
        private const val KEY_LANGUAGE = "selected_language"
        private const val KEY_KNOWN_DEVICES = "known_garlezo_devices"
        private const val KEY_DEVICE_NAME_PREFIX = "garlezo_name_"
        private const val KEY_LAST_SCANNED_CHIP = "last_scanned_chip"
        private const val KEY_DEFAULT_LIST_TARGET = "default_list_target"
        private const val KEY_DEFAULT_QUAY_COUNT = "default_quay_count"
        private const val KEY_MANUAL_COUNTRY_CODE = "manual_country_code"
        private const val KEY_MANUAL_RETAG = "manual_retag"
        private const val KEY_MANUAL_INDICATOR = "manual_indicator"
        
        @Volatile
        private var instance: PreferenceManager? = null
        
        fun getInstance(context: Context): PreferenceManager {
            // This is double-checked locking. @Volatile makes the assignment visible to threads
            // that skip the lock.
            return instance ?: synchronized(this) {
                // The application context is kept so that the singleton never holds on to an
                // Activity.
                instance ?: PreferenceManager(context.applicationContext).also { instance = it }
            }
        }
    }
}
