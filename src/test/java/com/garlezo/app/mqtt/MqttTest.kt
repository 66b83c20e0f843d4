/*
 * Tests the MQTT parts without a broker. MqttListSerializer must turn a ChipList into JSON with
 * fixed wire names. MqttSettingsStore must persist settings and a client id while refusing every
 * activation code. MqttListPublisher must reject lists and settings before connecting and build
 * the user's topic.
 */
package com.garlezo.app.mqtt

import android.content.Context
import org.robolectric.RuntimeEnvironment
import com.garlezo.app.ChipList
import com.garlezo.app.ScannedChip
import com.google.gson.JsonParser
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.Date

@RunWith(RobolectricTestRunner::class)
class MqttTest {

    private val context: Context = RuntimeEnvironment.getApplication()

    @Test
    fun payloadCarriesTheWireNames() {
        // Three chip entries: a manual one, an empty slot and "42", an id too short to split into
        // parts.
        val list = ChipList(
            id = "list-1", name = "Lot", createdAt = Date(0), lastModified = Date(1000), targetCount = 2,
            completedEarly = true,
            _chips = mutableListOf(ScannedChip("250112345600001", Date(0), isManualEntry = true), ScannedChip.emptySlot(Date(0)), ScannedChip("42", Date(0)))
        )
        val json = JsonParser.parseString(MqttListSerializer().serialize(list, Date(2000))).asJsonObject
        // The exact key set is compared, so any added or renamed field fails this test.
        assertEquals(
            setOf("schemaVersion", "eventType", "eventId", "sentAt", "listId", "name", "createdAt", "updatedAt", "status",
                "quayCount", "targetCountPerQuay", "totalTargetCount", "chipCount", "complete", "quotaReached",
                "completedEarly", "quays"),
            json.keySet()
        )
        assertEquals("Lot", json["name"].asString)
        assertEquals("completed_early", json["status"].asString)
        // Times are ISO-8601 in UTC with milliseconds: Date(1000) is one second past the epoch,
        // and the sentAt passed in is Date(2000).
        assertEquals("1970-01-01T00:00:01.000Z", json["updatedAt"].asString)
        assertEquals("1970-01-01T00:00:02.000Z", json["sentAt"].asString)
        val quay = json["quays"].asJsonArray.single().asJsonObject
        // The quay counts 2 chips out of three entries and is complete against a target of 2; the
        // empty slot is left out.
        assertEquals(2, quay["chipCount"].asInt)
        assertTrue(quay["complete"].asBoolean)
        // Only two chip objects are serialized: the manual one, and "42" at position 2.
        val (manual, invalid) = quay["chips"].asJsonArray.map { it.asJsonObject }
        assertEquals("manual", manual["source"].asString)
        assertEquals("123456", manual["indicator"].asString)
        assertEquals(2, invalid["position"].asInt)
        // An id that cannot be split is sent without its parts, so countryCode is absent.
        assertFalse(invalid.has("countryCode"))
    }

    @Test
    fun activationRefusesEveryCodeWhileSaveLoadAndDisableWork() {
        val store = MqttSettingsStore(context)
        val clientId = store.load().clientId
        assertTrue(clientId.isNotBlank())
        // The client id is created once and stored, so a new store instance reads the same id.
        assertEquals(clientId, MqttSettingsStore(context).load().clientId)
        listOf("", "1234", "GARLEZO-MQTT").forEach { assertFalse(store.activate(it)) }
        assertFalse(store.load().enabled)

        val settings = MqttSettings(true, "127.0.0.1", 1883, "user", "secret", true, clientId)
        store.save(settings)
        assertEquals(settings, MqttSettingsStore(context).load())
        assertTrue(settings.isConfigured)
        // Port 0 makes the settings count as not configured.
        assertFalse(settings.copy(port = 0).isConfigured)
        store.disable()
        // Disabling clears only the enabled flag and keeps every other field.
        assertEquals(settings.copy(enabled = false), store.load())
        assertNotEquals(settings, store.load())
    }

    @Test
    fun publisherSendsOnlyCompleteTargetListsWithCompleteSettingsToTheUsersTopic() {
        val settings = MqttSettings(true, "localhost", 1883, "Ab.C", "pw", false, "id")
        val complete = ChipList(name = "Lot", targetCount = 1, _chips = mutableListOf(ScannedChip("250112345600001", Date(0))))
        val results = mutableListOf<String?>()
        val publisher = MqttListPublisher()
        // These rejections call back before publish returns, so results is already filled for the
        // assertion. An empty password counts as incomplete, 1 chip against a target of 2 is not
        // complete, and a target of 0 is not a target list.
        publisher.publish(complete, settings.copy(password = "")) { results += it.exceptionOrNull()?.message }
        publisher.publish(complete.copy(targetCount = 2), settings) { results += it.exceptionOrNull()?.message }
        publisher.publish(complete.copy(targetCount = 0), settings) { results += it.exceptionOrNull()?.message }
        assertEquals(
            listOf("MQTT configuration is incomplete", "Only complete target lists can be sent", "Only complete target lists can be sent"),
            results
        )
        // The username is lowercased and its punctuation turned into hyphens; a name with nothing
        // usable, such as "@@", becomes "client".
        assertEquals("garlezo/v1/clients/ab-c/lists/latest", publisher.buildTopic(settings.username))
        assertEquals("garlezo/v1/clients/client/lists/latest", publisher.buildTopic("@@"))
    }
}
