/*
 * Keeps every chip list in memory, filled once from a JSON string in SharedPreferences when the
 * single shared instance is created. Most changing methods look a list up by id, hand the change
 * to the ChipList itself, and only when it reports success rewrite the whole collection as JSON
 * and refresh that list's CSV file under csv_lists. Reading methods return the live ChipList
 * objects or a copy of the collection. List names are kept unique regardless of case.
 * markListTransferred saves the JSON but leaves the CSV files untouched.
 */
package com.garlezo.app

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.reflect.TypeToken
import java.io.File
import java.util.Date
import java.util.Locale

/**
 * Gestionnaire centralisé des listes de puces
 */
class ListManager private constructor(private val context: Context) {
    
    companion object {
        private const val TAG = "ListManager"
        private const val PREFS_NAME = "chip_lists_prefs"
        private const val LISTS_KEY = "chip_lists"
        private const val LISTS_BACKUP_KEY = "chip_lists_unreadable_backup"

        internal val LEGACY_LOCALES = listOf(
            Locale.getDefault(),
            Locale.US,
            Locale.FRANCE,
            Locale("es", "ES"),
            Locale("el", "GR")
        )
        
        /**
         * Volatile so that a value written inside the synchronized block is seen by other threads
         * doing the unlocked first check.
         */
        @Volatile
        private var INSTANCE: ListManager? = null
        
        /**
         * Checks twice, once without and once with the lock, so that only one instance is ever
         * built; only the application context is kept, so the long-lived singleton does not hold
         * on to an Activity.
         */
        fun getInstance(context: Context): ListManager {
            return INSTANCE ?: synchronized(this) {
                INSTANCE ?: ListManager(context.applicationContext).also { INSTANCE = it }
            }
        }
    }
    
    private val sharedPrefs: SharedPreferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    private val gson: Gson = GsonBuilder()
        .registerTypeAdapter(Date::class.java, RobustDateAdapter())
        .create()
    /**
     * Working copy of all lists in insertion order; this order is the one saved to JSON.
     */
    private val chipLists = mutableListOf<ChipList>()
    
    init {
        // Runs on the first getInstance call, so that call reads and parses the stored JSON
        // synchronously.
        loadLists()
    }
    
    /**
     * Copies the collection but not its items: changes made directly on a returned ChipList are
     * only persisted if a later manager method saves.
     */
    fun getAllLists(): List<ChipList> = chipLists.toList()
    
    /**
     * A negative target becomes 0; the quay count is used only when there is a target, clamped to
     * 1..2, so (10, 5) gives 2 quays and (0, 2) gives 1.
     */
    fun createList(name: String, targetCount: Int = 0, quayCount: Int = 1): ChipList {
        val newList = ChipList(
            name = uniqueName(name),
            targetCount = targetCount.coerceAtLeast(0),
            quayCount = if (targetCount > 0) quayCount.coerceIn(1, 2) else 1
        )
        chipLists.add(newList)
        saveLists()
        // Writes the CSV at once, so even an empty new list has a file.
        saveCsvSnapshot(newList)
        return newList
    }
    
    fun deleteList(listId: String): Boolean {
        // Removes every list carrying this id and reports whether any was found.
        val removed = chipLists.removeAll { it.id == listId }
        if (removed) {
            saveLists()
            // The delete result is ignored, so a missing CSV file is not an error.
            getCsvSnapshotFile(listId).delete()
        }
        return removed
    }
    
    fun renameList(listId: String, newName: String): Boolean {
        chipLists.find { it.id == listId }?.let { list ->
            list.name = uniqueName(newName, excludingListId = listId)
            list.lastModified = Date()
            saveLists()
            saveCsvSnapshot(list)
            return true
        }
        return false
    }
    
    fun getList(listId: String): ChipList? = chipLists.find { it.id == listId }
    
    fun addChipToList(listId: String, chipId: String): Boolean {
        val list = chipLists.find { it.id == listId } ?: return false
        // Nothing is written when the ChipList refuses the chip, for example if it is already
        // present.
        val added = list.addChip(chipId)
        if (added) {
            saveLists()
            saveCsvSnapshot(list)
        }
        return added
    }
    
    fun addManualChipToList(listId: String, chipId: String): Boolean {
        val list = chipLists.find { it.id == listId } ?: return false
        val added = list.addManualChip(chipId)
        if (added) {
            saveLists()
            saveCsvSnapshot(list)
        }
        return added
    }
    
    fun containsChip(listId: String, chipId: String): Boolean {
        // An unknown list id answers false, like an absent chip.
        return chipLists.find { it.id == listId }?.containsChip(chipId) ?: false
    }
    
    fun removeChipFromList(listId: String, chipId: String): Boolean {
        val list = chipLists.find { it.id == listId } ?: return false
        val removed = list.removeChip(chipId)
        if (removed) {
            saveLists()
            saveCsvSnapshot(list)
        }
        return removed
    }

    fun clearChipKeepingSlot(listId: String, chipId: String): Boolean {
        val list = chipLists.find { it.id == listId } ?: return false
        val cleared = list.clearChipKeepingSlot(chipId)
        if (cleared) {
            saveLists()
            saveCsvSnapshot(list)
        }
        return cleared
    }

    /** Remplit un emplacement vide avec une puce. */
    fun fillEmptySlot(
        listId: String,
        emptySlotId: String,
        chipId: String,
        isManualEntry: Boolean
    ): Boolean {
        val list = chipLists.find { it.id == listId } ?: return false
        val filled = list.fillEmptySlot(emptySlotId, chipId, isManualEntry)
        if (filled) {
            saveLists()
            saveCsvSnapshot(list)
        }
        return filled
    }

    fun removeEmptySlot(listId: String, emptySlotId: String): Boolean {
        val list = chipLists.find { it.id == listId } ?: return false
        val removed = list.removeEmptySlot(emptySlotId)
        if (removed) {
            saveLists()
            saveCsvSnapshot(list)
        }
        return removed
    }
    
    fun getChipPosition(listId: String, chipId: String): Int {
        // An unknown list id answers 0.
        return chipLists.find { it.id == listId }?.getChipPosition(chipId) ?: 0
    }
    
    fun updateChipInList(listId: String, updatedChip: ScannedChip): Boolean {
        val list = chipLists.find { it.id == listId } ?: return false
        val updated = list.updateChip(updatedChip)
        if (updated) {
            saveLists()
            saveCsvSnapshot(list)
        }
        return updated
    }

    fun changeChipId(listId: String, oldChipId: String, newChipId: String): Boolean {
        val list = chipLists.find { it.id == listId } ?: return false
        val changed = list.changeChipId(oldChipId, newChipId)
        if (changed) {
            saveLists()
            saveCsvSnapshot(list)
        }
        return changed
    }
    
    fun updateTargetCount(listId: String, targetCount: Int): Boolean {
        val list = chipLists.find { it.id == listId } ?: return false
        // Largest slot count over all quays; with two quays holding 7 and 9 slots this is 9, so a
        // target of 8 is refused and 9 is accepted.
        val maxSlot = (1..list.quayCount).maxOfOrNull { quayNumber ->
            list.slotCountForQuay(quayNumber)
        } ?: 0
        if (targetCount >= maxSlot && targetCount > 0) {
            list.targetCount = targetCount
            list.lastModified = Date()
            saveLists()
            saveCsvSnapshot(list)
            return true
        }
        return false
    }

    /**
     * Termine volontairement une liste avant le quota saisi, sans modifier ce quota.
     */
    fun finishListEarly(listId: String): Boolean {
        val list = chipLists.find { it.id == listId } ?: return false
        // Refused when there is no quota, no chip yet, or the quota is already reached;
        // targetCount keeps its value.
        if (list.targetCount <= 0 || list.chipCount <= 0 || list.quotaReached) return false
        list.completedEarly = true
        list.lastModified = Date()
        saveLists()
        saveCsvSnapshot(list)
        return true
    }

    fun markListTransferred(listId: String): Boolean {
        val target = chipLists.find { it.id == listId } ?: return false
        // Clears the flag on all lists first so that at most one list is marked as the latest
        // transferred.
        chipLists.forEach { it.isLatestTransferredList = false }
        target.isLatestTransferredList = true
        target.lastTransferredAt = Date()
        saveLists()
        return true
    }

    fun getCsvSnapshotFile(listId: String): File {
        // Path is filesDir/csv_lists/<listId>.csv, derived only from the id, so a rename keeps the
        // same file.
        return File(File(context.filesDir, "csv_lists"), "$listId.csv")
    }

    private fun saveCsvSnapshot(list: ChipList) {
        try {
            val file = getCsvSnapshotFile(list.id)
            file.parentFile?.mkdirs()
            // Any error is swallowed, so the CSV may lag behind the JSON, which remains the stored
            // state.
            file.writeText(list.toCsvString())
        } catch (_: Exception) {
        }
    }
    
    /**
     * Charge les listes depuis SharedPreferences.
     * Les JSON d'anciennes versions sont normalisés ; en cas d'échec, une copie brute
     * est conservée.
     */
    private fun loadLists() {
        // With nothing stored yet, the in-memory collection stays empty.
        val listsJson = sharedPrefs.getString(LISTS_KEY, null) ?: return

        try {
            val listType = object : TypeToken<List<ChipList>>() {}.type
            val loaded: List<ChipList> = gson.fromJson(listsJson, listType)

            // Cleared only after parsing succeeded, and each list is normalized before it becomes
            // visible.
            chipLists.clear()
            loaded.forEach { it.normalizeLegacyData() }
            chipLists.addAll(loaded)
        } catch (e: Exception) {
            Log.e(TAG, "Listes illisibles, sauvegarde conservée sous $LISTS_BACKUP_KEY", e)
            // The unreadable JSON is copied aside because the next saveLists call will overwrite
            // LISTS_KEY with the now empty collection.
            sharedPrefs.edit().putString(LISTS_BACKUP_KEY, listsJson).apply()
            chipLists.clear()
        }
    }

    /**
     * Sauvegarde les listes dans SharedPreferences sans bloquer l'interface.
     */
    private fun saveLists() {
        try {
            val listsJson = gson.toJson(chipLists)
            // The whole collection is serialized on each save; apply() writes to disk in the
            // background, so only serialization errors reach this catch.
            sharedPrefs.edit().putString(LISTS_KEY, listsJson).apply()
        } catch (e: Exception) {
            Log.e(TAG, "Échec de la sauvegarde des listes", e)
        }
    }

    /** Retourne un nom non utilisé (sans tenir compte de la casse), suffixé « (n) » si nécessaire. */
    private fun uniqueName(requestedName: String, excludingListId: String? = null): String {
        // Surrounding spaces are dropped before comparing and in the returned name.
        val baseName = requestedName.trim()
        val usedNames = chipLists.filter { it.id != excludingListId }.map(ChipList::name)
        if (usedNames.none { it.equals(baseName, ignoreCase = true) }) return baseName

        // With Quai and quai (1) already used, a request for " QUAI " tries QUAI (1), finds it
        // taken regardless of case, and returns QUAI (2).
        var index = 1
        while (true) {
            val candidate = "$baseName ($index)"
            if (usedNames.none { it.equals(candidate, ignoreCase = true) }) return candidate
            index++
        }
    }
}
