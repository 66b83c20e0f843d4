/*
 * Checks that ListManager keeps chip lists, their rules and their CSV snapshots in the
 * "chip_lists_prefs" preferences. Each test starts with restartApp, which clears the manager
 * singleton so that the next getInstance loads everything again from storage. The restart in the
 * middle of a test stands for closing and reopening the app. Legacy or broken JSON is written
 * straight into the "chip_lists" key before the manager first reads it.
 */
package com.garlezo.app

import android.content.Context
import org.robolectric.RuntimeEnvironment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.text.DateFormat
import java.util.Date
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class ListManagerTest {

    private val context: Context = RuntimeEnvironment.getApplication()
    /**
     * A getter, so each use fetches the preferences again instead of keeping one instance across
     * restarts.
     */
    private val prefs get() = context.getSharedPreferences("chip_lists_prefs", Context.MODE_PRIVATE)

    @Before
    fun start() = restartApp()

    @Test
    fun listsAndTheirCsvSnapshotsSurviveARestart() {
        val manager = ListManager.getInstance(context)
        val list = manager.createList("Lot", targetCount = 2, quayCount = 3)
        // The padded " lot " is expected to be trimmed, then treated as a clash with "Lot" despite
        // the different case, so it gets the " (1)" suffix.
        assertEquals("lot (1)", manager.createList(" lot ").name)
        assertTrue(manager.addChipToList(list.id, "250112345600001"))
        // The same chip added twice to one list is refused the second time.
        assertFalse(manager.addChipToList(list.id, "250112345600001"))
        assertTrue(manager.markListTransferred(list.id))
        // Marking the list transferred is expected to write a CSV snapshot that already holds the
        // chip.
        assertTrue(manager.getCsvSnapshotFile(list.id).readText().contains("250112345600001"))

        restartApp()
        val reloaded = ListManager.getInstance(context).getList(list.id)!!
        // The list was created with 3 quays but is expected to come back with 2, which equals its
        // target count.
        assertEquals(2, reloaded.quayCount)
        assertEquals(listOf("250112345600001"), reloaded.chips.map { it.chipId })
        assertTrue(reloaded.isLatestTransferredList)
        assertTrue(ListManager.getInstance(context).deleteList(list.id))
        // The old manager instance still resolves the snapshot path for the id, and deleting the
        // list must have removed that file.
        assertFalse(manager.getCsvSnapshotFile(list.id).exists())
    }

    @Test
    fun targetRulesOfTheManager() {
        val manager = ListManager.getInstance(context)
        val list = manager.createList("Lot", targetCount = 3)
        // A list with no chips cannot be finished early.
        assertFalse(manager.finishListEarly(list.id))
        manager.addChipToList(list.id, "250112345600001")
        manager.addChipToList(list.id, "250112345600002")
        // With 2 chips, a target of 1 would fall below the chip count and is refused; a target of
        // 2 is accepted and reaches the quota at once.
        assertFalse(manager.updateTargetCount(list.id, 1))
        assertTrue(manager.updateTargetCount(list.id, 2))
        assertTrue(manager.getList(list.id)!!.quotaReached)
        // Once the quota is reached, finishing early is refused as well.
        assertFalse(manager.finishListEarly(list.id))
    }

    @Test
    fun legacyDatesAreReadAndUnreadableListsAreKeptAside() {
        val medium = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM, Locale.US)
        // Formatting then parsing drops the milliseconds that the medium format cannot show, so
        // the expected Date equals what the loader can rebuild from that text.
        val scannedAt = medium.parse(medium.format(Date(1_600_000_000_000L)))!!
        prefs.edit().putString(
            "chip_lists",
            """[{"id":"old","name":"Ancienne","createdAt":"1700000000000",
               "lastModified":"2024-03-05T10:20:30.000+0000","targetCount":0,
               "_chips":[{"chipId":"250112345600001","timestamp":"${medium.format(scannedAt)}","quayNumber":4,"comment":""}]}]"""
        ).commit()
        val old = ListManager.getInstance(context).getList("old")!!
        assertEquals(Date(1_700_000_000_000L), old.createdAt)
        // An ISO-8601 string with a +0000 offset is expected to read as this epoch-millisecond
        // value, and the plain millisecond string above as its Date.
        assertEquals(1_709_634_030_000L, old.lastModified.time)
        assertEquals(scannedAt, old.chips.single().timestamp)
        // With no quayCount in the JSON, the list gets 1 quay, and the chip's quay 4 is brought
        // back into range as quay 1.
        assertEquals(1, old.quayCount)
        assertEquals(1, old.chips.single().quayNumber)

        restartApp()
        prefs.edit().putString("chip_lists", "[{\"createdAt\":\"not a date\"}]").commit()
        // JSON that cannot be read gives an empty list set instead of a crash, and the raw text is
        // copied unchanged to the backup key.
        assertTrue(ListManager.getInstance(context).getAllLists().isEmpty())
        assertEquals("[{\"createdAt\":\"not a date\"}]", prefs.getString("chip_lists_unreadable_backup", null))
        assertNull(ListManager.getInstance(context).getList("old"))
    }
}
