package com.garlezo.app

import com.garlezo.app.utils.DateUtils
import java.text.Normalizer
import java.util.Date
import java.util.UUID

/**
 * Modèle de données représentant une liste de puces (scannées)
 */
data class ChipList(
    val id: String = UUID.randomUUID().toString(),
    var name: String,
    val createdAt: Date = Date(),
    var lastModified: Date = Date(),
    private val _chips: MutableList<ScannedChip> = mutableListOf(),
    var targetCount: Int = 0,
    var quayCount: Int = 1,
    var completedEarly: Boolean = false,
    var lastTransferredAt: Date? = null,
    var isLatestTransferredList: Boolean = false
) {
    /**
     * Accesseur public pour les puces (copie, liste non modifiable)
     */
    val chips: List<ScannedChip>
        get() = _chips.toList()

    /**
     * Nombre de vraies puces scannées, qui exclut les lignes vides.
     */
    val chipCount: Int
        get() = _chips.count { !it.isEmptySlot }

    /**
     * Nombre de lignes visibles dans l'interface. Peut être supérieur aux vraies puces
     * lorsque des lignes vides existent.
     */
    val slotCount: Int
        get() = _chips.size

    /**
     * Per-quay target times the quay count clamped to 1..2. For example, target 10 with 2 quays
     * gives 20, and a stored quayCount of 5 also gives 20.
     */
    val totalTargetCount: Int
        get() = targetCount * quayCount.coerceIn(1, 2)

    /**
     * A list with no target (0 or less) never reaches its quota, however many chips it holds.
     */
    val quotaReached: Boolean
        get() = targetCount > 0 && chipCount >= totalTargetCount

    val isComplete: Boolean
        get() = quotaReached || completedEarly

    /**
     * Indique si cette liste peut encore accepter une vraie puce.
     */
    val hasCapacity: Boolean
        get() = !completedEarly && (targetCount <= 0 || chipCount < totalTargetCount)

    /**
     * Premier quai dont l'objectif n'est pas encore atteint (le dernier quai sinon).
     */
    val activeQuayNumber: Int
        get() {
            // Without a target, or with a single quay, every chip goes to quay 1.
            if (targetCount <= 0 || quayCount <= 1) return 1
            // For example, with target 10, quay 1 holding 10 real chips and quay 2 holding 3, this
            // returns 2. When both quays are full it falls back to the last quay.
            return (1..quayCount.coerceIn(1, 2))
                .firstOrNull { chipCountForQuay(it) < targetCount }
                ?: quayCount.coerceIn(1, 2)
        }

    /**
     * Counts only real chips, so empty rows do not count toward a quay's target.
     */
    fun chipCountForQuay(quayNumber: Int): Int {
        return _chips.count { !it.isEmptySlot && it.quayNumber == quayNumber }
    }

    /**
     * Counts every row of the quay, empty slots included.
     */
    fun slotCountForQuay(quayNumber: Int): Int {
        return _chips.count { it.quayNumber == quayNumber }
    }

    /**
     * Ramène le nombre de quais dans 1..2 et replace sur le quai 1 les puces dont le quai est hors limites.
     */
    fun normalizeLegacyData() {
        // Clamped first so the range check below uses the clamped quay count.
        quayCount = quayCount.coerceIn(1, 2)
        _chips.replaceAll { chip ->
            val normalizedQuay = chip.quayNumber.takeIf { it in 1..quayCount } ?: 1
            if (normalizedQuay == chip.quayNumber) chip else chip.copy(quayNumber = normalizedQuay)
        }
        // A list without a target never sets completedEarly here, since hasCapacity would
        // otherwise refuse every chip.
        if (targetCount <= 0) completedEarly = false
    }

    /**
     * Ajoute une puce avec rejet explicite des doublons.
     * Remplit la première ligne vide du quai actif, sinon ajoute la puce en fin de liste.
     */
    fun addChip(chipId: String): Boolean {
        // Duplicates are checked only against real chips, so an empty slot never blocks an
        // identifier.
        if (!hasCapacity) return false
        if (_chips.any { !it.isEmptySlot && it.chipId == chipId }) return false
        // The active quay is computed before insertion, so the chip lands on the quay that was
        // still short.
        val chip = ScannedChip(chipId = chipId, timestamp = Date(), isManualEntry = false, quayNumber = activeQuayNumber)
        // Reusing an empty row of that quay keeps the row's position. Otherwise the chip is
        // appended at the end.
        val firstEmpty = _chips.indexOfFirst { it.isEmptySlot && it.quayNumber == activeQuayNumber }
        if (firstEmpty >= 0) _chips[firstEmpty] = chip else _chips.add(chip)
        lastModified = Date()
        return true
    }

    fun addManualChip(chipId: String): Boolean {
        if (!hasCapacity) return false
        if (_chips.any { !it.isEmptySlot && it.chipId == chipId }) return false
        val chip = ScannedChip(chipId = chipId, timestamp = Date(), isManualEntry = true, quayNumber = activeQuayNumber)
        val firstEmpty = _chips.indexOfFirst { it.isEmptySlot && it.quayNumber == activeQuayNumber }
        if (firstEmpty >= 0) _chips[firstEmpty] = chip else _chips.add(chip)
        lastModified = Date()
        return true
    }

    /**
     * Remove a scanned chip while preserving its row when a finite batch is in progress,
     * unless it is the last filled row. A target-less/free list deletes the row.
     */
    fun removeChip(chipId: String): Boolean {
        val index = _chips.indexOfFirst { !it.isEmptySlot && it.chipId == chipId }
        if (index == -1) return false
        // With a target, a middle row becomes an empty slot so the rows after it keep their order
        // numbers. Only the last filled row is really deleted.
        if (targetCount > 0) {
            if (index == _chips.indexOfLast { !it.isEmptySlot }) {
                _chips.removeAt(index)
            } else {
                val old = _chips[index]
                _chips[index] = ScannedChip.emptySlot(old.timestamp, old.quayNumber)
            }
        } else {
            _chips.removeAt(index)
        }
        lastModified = Date()
        return true
    }

    /**
     * Keeps the row whatever the target, unlike removeChip.
     */
    fun clearChipKeepingSlot(chipId: String): Boolean {
        val index = _chips.indexOfFirst { !it.isEmptySlot && it.chipId == chipId }
        if (index == -1) return false
        val old = _chips[index]
        _chips[index] = ScannedChip.emptySlot(old.timestamp, old.quayNumber)
        lastModified = Date()
        return true
    }

    fun fillEmptySlot(emptySlotId: String, chipId: String, isManualEntry: Boolean): Boolean {
        // The new chip takes the slot's quay and gets a fresh timestamp.
        if (_chips.any { !it.isEmptySlot && it.chipId == chipId }) return false
        val index = _chips.indexOfFirst { it.isEmptySlot && it.emptySlotId == emptySlotId }
        if (index == -1) return false
        _chips[index] = ScannedChip(
            chipId = chipId,
            timestamp = Date(),
            isManualEntry = isManualEntry,
            quayNumber = _chips[index].quayNumber
        )
        lastModified = Date()
        return true
    }

    fun removeEmptySlot(emptySlotId: String): Boolean {
        // With a target, rows are never deleted. In a free list, only an empty slot in the very
        // last row can go.
        if (targetCount > 0) return false
        val index = _chips.indexOfFirst { it.isEmptySlot && it.emptySlotId == emptySlotId }
        if (index == -1 || index != _chips.lastIndex) return false
        _chips.removeAt(index)
        lastModified = Date()
        return true
    }

    /**
     * Met à jour une puce existante
     */
    fun updateChip(updatedChip: ScannedChip): Boolean {
        val index = _chips.indexOfFirst { it.chipId == updatedChip.chipId }
        if (index != -1) {
            _chips[index] = updatedChip
            lastModified = Date()
            return true
        }
        return false
    }

    /**
     * Change l'identifiant d'une puce tout en conservant ses métadonnées
     * Utilisé pour les puces existantes mal saisies
     */
    fun changeChipId(oldChipId: String, newChipId: String): Boolean {
        val index = _chips.indexOfFirst { it.chipId == oldChipId }
        if (index == -1) return false

        // Vérifier que le nouvel ID n'existe pas déjà (sauf si c'est le même)
        if (_chips.any { !it.isEmptySlot && it.chipId == newChipId && it.chipId != oldChipId }) {
            return false
        }

        // Créer une nouvelle puce avec l'ID changé mais conserver toutes les autres propriétés
        val oldChip = _chips[index]
        _chips[index] = oldChip.copy(chipId = newChipId)
        lastModified = Date()
        return true
    }

    fun containsChip(chipId: String): Boolean {
        return _chips.any { !it.isEmptySlot && it.chipId == chipId }
    }

    /**
     * Position (à partir de 1) de la puce parmi les lignes de son quai, 0 si elle est absente.
     */
    fun getChipPosition(chipId: String): Int {
        val absoluteIndex = _chips.indexOfFirst { !it.isEmptySlot && it.chipId == chipId }
        if (absoluteIndex < 0) return 0
        val quayNumber = _chips[absoluteIndex].quayNumber
        // Counts rows of the same quay up to and including this one, empty slots included. For
        // example, rows Q1, Q2, Q1-empty, Q1-chip give position 3 for the last one.
        return _chips.take(absoluteIndex + 1).count { it.quayNumber == quayNumber }
    }

    /**
     * Retourne la date de création formatée
     */
    fun getFormattedCreationDate(): String {
        return DateUtils.formatDateTime(createdAt)
    }

    /**
     * Retourne la date de dernière modification formatée
     */
    fun getFormattedLastModified(): String {
        return DateUtils.formatDateTime(lastModified)
    }

    /**
     * Fonction privée pour remplacer les caractères accentués par leurs équivalents non accentués.
     */
    private fun removeAccents(text: String): String {
        // "NFD" décompose les caractères accentués en caractère de base + accent
        val normalized = Normalizer.normalize(text, Normalizer.Form.NFD)
        // Supprime tous les caractères de la plage Unicode "Diacritical Marks" (les accents)
        val regex = "[\\p{InCombiningDiacriticalMarks}]".toRegex()
        // After NFD, removing the combining marks turns "é" into "e".
        return regex.replace(normalized, "")
    }

    /**
     * Génère une chaîne CSV sans accents
     * @return Chaîne formatée en CSV
     */
    fun toCsvString(): String {
        val cleanName = removeAccents(name)
        val titleLine = "$cleanName-${DateUtils.formatDateForCSV(createdAt)}-Lecteur de boucles Nordvale\n\n"
        val headerLine = "Ordre,Quai,Code_Complet,Type,Date,Heure,Code_Pays,Retag,Indicatif,Numero,Commentaire\n"

        // The order column is the absolute row index plus 1 across both quays. Empty rows keep
        // their number and leave all other fields blank.
        val contentLines = _chips.mapIndexed { index, chip ->
            if (chip.isEmptySlot) {
                "${index + 1},${chip.quayNumber},,,,,,,,,"
            } else {
                val parsedId = chip.decodeChipId()

                // On utilise l'identifiant décodé pour remplir les colonnes
                val chipNumber = if (parsedId.isValid) parsedId.number else ""
                val countryCode = if (parsedId.isValid) parsedId.countryCode else ""
                val retagFlag = if (parsedId.isValid) parsedId.retag else ""
                val indicatorFlag = if (parsedId.isValid) parsedId.indicator else ""

                // On supprime les accents du type et du commentaire
                val cleanSourceType = removeAccents(chip.getSourceType())
                // On échappe aussi les guillemets
                val cleanComment = removeAccents(chip.comment.replace("\"", "\"\""))

                "${index + 1},${chip.quayNumber},${chip.chipId},$cleanSourceType,${chip.getFormattedDate()},${chip.getFormattedTime()},$countryCode,$retagFlag,$indicatorFlag,$chipNumber,\"$cleanComment\""
            }
        }.joinToString("\n")

        // The title is followed by a blank line before the header. There is no newline after the
        // last row.
        return titleLine + headerLine + contentLines
    }
}
