/*
 * Tests ChipList's quay filling and quotas, duplicate refusal, empty-slot handling in target and
 * free lists, early completion, legacy-data normalization and CSV export. Each test builds its own
 * list, adds loop codes made by code(n), then checks the slots, counts and return values. The
 * default time zone is set to UTC and the default locale to France before every test, and restored
 * after it, so the dates and times written into the CSV come out the same on any machine.
 */
package com.garlezo.app

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import java.util.Date
import java.util.Locale
import java.util.TimeZone

class ChipListTest {

    private val savedZone = TimeZone.getDefault()
    private val savedLocale = Locale.getDefault()

    @Before
    fun fixZone() {
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"))
        Locale.setDefault(Locale.FRANCE)
    }

    @After
    fun restoreZone() {
        TimeZone.setDefault(savedZone)
        Locale.setDefault(savedLocale)
    }

    /**
     * Builds a 15-character code whose last five digits are n, zero-padded: code(1) is
     * "2501123456" followed by "00001". The CSV test shows these parts split into the Code_Pays,
     * Retag, Indicatif and Numero columns.
     */
    private fun code(n: Int) = "250" + "1" + "123456" + n.toString().padStart(5, '0')

    @Test
    fun targetListFillsQuayOneThenQuayTwoAndRefusesOnceFull() {
        // With a target of 2 and 2 quays, the first two loops go to quay 1 and the next two to
        // quay 2, so four loops are accepted and the fifth is refused. getChipPosition gives the
        // place within the loop's quay, so code(4) is 2, and it gives 0 for a code not in the
        // list.
        val list = ChipList(name = "Lot", targetCount = 2, quayCount = 2)
        assertTrue(list.addChip(code(1)))
        assertTrue(list.addManualChip(code(2)))
        assertEquals(2, list.activeQuayNumber)
        assertTrue(list.addChip(code(3)))
        assertTrue(list.addChip(code(4)))
        assertEquals(listOf(1, 1, 2, 2), list.chips.map { it.quayNumber })
        assertTrue(list.quotaReached)
        assertFalse(list.hasCapacity)
        assertFalse(list.addChip(code(5)))
        assertEquals(2, list.getChipPosition(code(4)))
        assertEquals(0, list.getChipPosition(code(5)))
    }

    @Test
    fun duplicatesAreRefusedButAnEmptySlotIsRefilledInPlace() {
        // Both scanned and manual entries are checked against existing codes. Removing a middle
        // loop of a target list leaves an empty slot in its place, so code(3) keeps position 3.
        // That middle slot cannot be deleted; the next loop fills it.
        val list = ChipList(name = "Lot", targetCount = 5)
        listOf(1, 2, 3).forEach { assertTrue(list.addChip(code(it))) }
        assertFalse(list.addChip(code(2)))
        assertFalse(list.addManualChip(code(2)))

        // A middle loop of a target list leaves an empty slot that keeps the positions.
        assertTrue(list.removeChip(code(2)))
        assertEquals(3, list.slotCount)
        assertEquals(2, list.chipCount)
        assertTrue(list.chips[1].isEmptySlot)
        assertEquals(3, list.getChipPosition(code(3)))
        assertFalse(list.removeEmptySlot(list.chips[1].emptySlotId!!))

        // The next loop fills that slot; the last filled loop is removed outright.
        assertTrue(list.addChip(code(9)))
        assertEquals(code(9), list.chips[1].chipId)
        assertTrue(list.removeChip(code(3)))
        // Removing the last filled loop drops its slot, taking the count from 3 to 2. changeChipId
        // is then refused for an id already in the list and accepted for a new one.
        assertEquals(2, list.slotCount)
        assertFalse(list.changeChipId(code(9), code(1)))
        assertTrue(list.changeChipId(code(9), code(7)))
    }

    @Test
    fun freeListDeletesRowsAndOnlyItsLastEmptySlot() {
        // A list with no target deletes a removed loop's row outright (3 slots to 2). Of two
        // cleared slots only the last one can be deleted, and filling a slot with a code already
        // present is refused.
        val list = ChipList(name = "Libre")
        listOf(1, 2, 3).forEach { list.addChip(code(it)) }
        assertTrue(list.removeChip(code(2)))
        assertEquals(2, list.slotCount)
        assertTrue(list.clearChipKeepingSlot(code(1)))
        assertTrue(list.clearChipKeepingSlot(code(3)))
        val (first, last) = list.chips.map { it.emptySlotId!! }
        assertFalse(list.removeEmptySlot(first))
        assertTrue(list.fillEmptySlot(first, code(4), isManualEntry = true))
        assertFalse(list.fillEmptySlot(last, code(4), isManualEntry = false))
        assertTrue(list.removeEmptySlot(last))
        assertEquals(listOf(code(4)), list.chips.map { it.chipId })
        assertTrue(list.hasCapacity)
        assertFalse(list.isComplete)
    }

    @Test
    fun finishedEarlyListTakesNoMoreLoopsAndLegacyDataIsNormalized() {
        // A list marked as completed early counts as complete even with no loops and refuses new
        // ones.
        val early = ChipList(name = "Lot", targetCount = 10, completedEarly = true)
        assertTrue(early.isComplete)
        assertFalse(early.addChip(code(1)))

        val legacy = ChipList(
            name = "Ancienne", targetCount = 0, quayCount = 5, completedEarly = true,
            _chips = mutableListOf(ScannedChip(code(1), Date(0), quayNumber = 3))
        )
        // The legacy list has target 0, 5 quays, a loop on quay 3 and the early flag; after
        // normalization it has 2 quays, the loop sits on quay 1 and the flag is cleared.
        legacy.normalizeLegacyData()
        assertEquals(2, legacy.quayCount)
        assertEquals(1, legacy.chips.single().quayNumber)
        assertFalse(legacy.completedEarly)
    }

    @Test
    fun csvHasTitleHeaderAndOneRowPerSlotWithoutAccents() {
        val at = Date(1_700_000_000_000L) // 14/11/2023 22:13:20 UTC
        val list = ChipList(
            name = "Élevage été", createdAt = at, targetCount = 3,
            _chips = mutableListOf(
                ScannedChip(code(1), at, isManualEntry = true, comment = "dit \"Bêêê\""),
                ScannedChip.emptySlot(at),
                ScannedChip("123", at)
            )
        )
        // Expected export: the title line without accents, a blank line, the header, then one row
        // per slot. The empty slot keeps only its order and quay, the 3-digit code leaves the
        // code-part columns blank, and the comment is quoted with inner quotes doubled and accents
        // removed; an empty comment still gives two quotes.
        assertEquals(
            "Elevage ete-14/11/2023-Lecteur de boucles Nordvale\n\n" +
                "Ordre,Quai,Code_Complet,Type,Date,Heure,Code_Pays,Retag,Indicatif,Numero,Commentaire\n" +
                "1,1,${code(1)},Saisie manuelle,14/11/2023,22:13:20,250,1,123456,00001,\"dit \"\"Beee\"\"\"\n" +
                "2,1,,,,,,,,,\n" +
                "3,1,123,Scan,14/11/2023,22:13:20,,,,,\"\"",
            list.toCsvString()
        )
    }
}
