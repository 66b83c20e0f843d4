/*
 * Runs the MQTT features end to end against an in-memory Moquette broker on a free local port.
 * Only the username "Ferme du col" with password "s3cret" may connect. Each test drives
 * MainActivity through AndroidHost with a connected reader. The tests then check the activation
 * and settings dialogs, the stored MqttSettings, and the message that the app leaves retained on
 * the user's topic. Sends complete on the MQTT client's own threads, so the tests poll both wall
 * time and the host's clock until the expected toast appears.
 */
package com.garlezo.app

import android.view.View
import android.widget.Switch
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.garlezo.app.mqtt.MqttSettings
import com.garlezo.app.mqtt.MqttSettingsStore
import com.garlezo.stubs.AndroidHost
import com.google.gson.JsonParser
import com.hivemq.client.mqtt.MqttClient
import io.moquette.broker.Server
import io.moquette.broker.config.MemoryConfig
import io.moquette.broker.security.IAuthenticator
import io.moquette.broker.security.PermitAllAuthorizatorPolicy
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.net.ServerSocket
import java.util.Properties
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class MqttJobsTest {

    private lateinit var host: AndroidHost
    private val broker = Server()
    /**
     * Port 0 asks the system for a free port; the socket is closed at once so the broker can bind
     * that port in start.
     */
    private val port = ServerSocket(0).use { it.localPort }
    private val store get() = MqttSettingsStore(app)
    /**
     * The user's topic, in which "Ferme du col" appears lowercased with its spaces turned into
     * hyphens.
     */
    private val topic = "garlezo/v1/clients/ferme-du-col/lists/latest"

    @Before
    fun start() {
        restartApp()
        bluetoothReady()
        val config = MemoryConfig(Properties()).apply {
            setProperty("host", "127.0.0.1")
            setProperty("port", port.toString())
            // Anonymous clients are refused, so every connection goes through the authenticator
            // below, and nothing is persisted between tests.
            setProperty("allow_anonymous", "false")
            setProperty("persistence_enabled", "false")
        }
        val authenticator = IAuthenticator { _, user, password -> user == "Ferme du col" && String(password) == "s3cret" }
        // Starts the broker with no extra handlers and no TLS context, which is why every saved
        // setting turns TLS off.
        broker.startServer(config, emptyList(), null, authenticator, PermitAllAuthorizatorPolicy())
        host = connectedMain(readerInRange())
    }

    @After
    fun stop() = broker.stopServer()

    private fun saveSettings(password: String = "s3cret") =
        store.save(MqttSettings(true, "127.0.0.1", port, "Ferme du col", password, false, store.load().clientId))

    private fun dialog() = latestDialog() as AlertDialog

    private fun openMqttSettings() {
        host.current.findViewById<View>(R.id.buttonSettings).performClick()
        // Item 2 of the settings menu is the MQTT entry; the menu lists Langue, Réglages du
        // lecteur and MQTT in that order.
        dialog().listView.performItemClick(dialog().listView, 2, 2)
        host.run(100)
    }

    /** Waits for the broker's answer (on the client's own threads), then for the screen's. */
    private fun awaitSend(until: () -> Boolean) {
        // At most 100 rounds of a 50 ms sleep plus 50 ms of host time, about 5 s in all. On
        // timeout it returns silently, so the assertion that follows reports the failure.
        repeat(100) {
            if (until()) return
            Thread.sleep(50)
            host.run(50)
        }
    }

    /** The retained message of [topic], as a new subscriber gets it. */
    private fun retained(): String {
        val client = MqttClient.builder().useMqttVersion3().identifier("test-subscriber").serverHost("127.0.0.1").serverPort(port).buildBlocking()
        client.connectWith().simpleAuth().username("Ferme du col").password("s3cret".toByteArray()).applySimpleAuth().send()
        // The publish stream is opened before subscribing so the retained message, which arrives
        // right after the subscription, is not missed.
        client.publishes(com.hivemq.client.mqtt.MqttGlobalPublishFilter.ALL).use { publishes ->
            client.subscribeWith().topicFilter(topic).send()
            // Waits up to 5 s; get() throws if nothing arrived, which fails the test.
            val message = publishes.receive(5, TimeUnit.SECONDS).get()
            client.disconnect()
            return String(message.payloadAsBytes)
        }
    }

    private fun openList(list: ChipList) {
        host.current.findViewById<View>(R.id.buttonLists).performClick()
        host.run(100)
        val rows = host.current.findViewById<RecyclerView>(R.id.recyclerViewLists)
        // Measuring and laying out the RecyclerView makes it create its rows; without this,
        // findViewHolderForAdapterPosition returns null.
        rows.measure(0, 0); rows.layout(0, 0, 1080, 2000)
        (0 until rows.adapter!!.itemCount).map { rows.findViewHolderForAdapterPosition(it)!!.itemView }
            .first { list.name in texts(it) }.performClick()
        host.run(100)
    }

    @Test
    fun activationRefusesEveryCodeAndTheConfigurationBehindItValidatesSavesAndDisables() {
        openMqttSettings()
        val activation = dialog()
        // A plausible-looking code is still refused: the dialog stays open with a field error, and
        // MQTT stays disabled.
        editTextIn(activation).setText("GARLEZO-2024")
        activation.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        assertEquals("Code d'activation invalide", editTextIn(activation).error.toString())
        assertTrue(activation.isShowing)
        assertFalse(store.load().enabled)
        activation.dismiss()

        val clientId = store.load().clientId
        // Writes enabled settings directly, past the activation, so the next opening shows the
        // configuration dialog instead.
        store.save(MqttSettings(true, "broker.local", 1883, "old", "pw", false, clientId))
        openMqttSettings()
        val config = dialog()
        val fields = config.editTexts()
        // The first four EditTexts in layout order are host, port, username and password.
        val (hostField, portField, userField, passwordField) = fields
        assertEquals(listOf("broker.local", "1883", "old", "pw"), fields.map { it.text.toString() })
        fun save() = config.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // Each save below fixes one field and breaks the next, so every validation rule fires in
        // turn and nothing is stored until all fields pass.
        hostField.setText("  ")
        save()
        assertEquals("Champ obligatoire", hostField.error.toString())
        hostField.setText(" 127.0.0.1 ")
        // 70000 is above 65535, the highest TCP port.
        portField.setText("70000")
        save()
        assertEquals("Port entre 1 et 65535", portField.error.toString())
        portField.setText("8883")
        userField.setText("")
        save()
        assertEquals("Champ obligatoire", userField.error.toString())
        userField.setText(" Ferme du col ")
        passwordField.setText("")
        save()
        assertEquals("Champ obligatoire", passwordField.error.toString())
        assertFalse(store.load().useTls)
        passwordField.setText(" pass ")
        viewsIn(config.window!!.decorView, Switch::class.java).single().isChecked = true
        save()
        // Host and username are stored trimmed, but the password keeps its spaces, and the TLS
        // switch is saved.
        assertEquals(MqttSettings(true, "127.0.0.1", 8883, "Ferme du col", " pass ", true, clientId), store.load())
        assertEquals("Réglages MQTT enregistrés", latestToast())

        openMqttSettings()
        val again = dialog()
        // The neutral button asks for a confirmation; confirming disables MQTT and closes the
        // configuration dialog too.
        again.getButton(AlertDialog.BUTTON_NEUTRAL).performClick()
        dialog().click(AlertDialog.BUTTON_POSITIVE)
        assertFalse(store.load().enabled)
        assertFalse(again.isShowing)
        assertEquals("MQTT désactivé", latestToast())
    }

    @Test
    fun aCompleteTargetListIsSentToTheBrokerAndMarkedAsTheLatestTransferred() {
        saveSettings()
        val lists = ListManager.getInstance(app)
        val list = lists.createList("Agneaux", targetCount = 1)
        openList(list)
        host.current.findViewById<View>(R.id.buttonAddManualHeader).performClick()
        host.run(100)
        // The manual entry dialog has four fields whose parts, joined in order, make up the chip
        // id checked in the payload below.
        listOf("250", "1", "123456", "00001").zip(dialog().editTexts()).forEach { (v, f) -> f.setText(v) }
        dialog().click(AlertDialog.BUTTON_POSITIVE)
        // The one chip meets the target of 1, so the app offers to send; the neutral button takes
        // that path.
        assertTrue(dialogTexts().contains("Objectif atteint"))
        dialog().click(AlertDialog.BUTTON_NEUTRAL)
        assertTrue(dialogTexts().contains("Envoyer la liste « Agneaux » (1 boucles) ?"))
        dialog().click(AlertDialog.BUTTON_POSITIVE)
        awaitSend { latestToast() == "Liste envoyée" }
        assertEquals("Liste envoyée", latestToast())
        assertTrue(lists.getList(list.id)!!.isLatestTransferredList)
        assertTrue(texts(host.current).contains("Dernière liste envoyée"))

        // The retained message is the JSON list: its quays array holds each quay's chips, and the
        // chip entered by hand is the first.
        val payload = JsonParser.parseString(retained()).asJsonObject
        assertEquals(list.id, payload["listId"].asString)
        assertEquals("Agneaux", payload["name"].asString)
        assertEquals("250112345600001", payload["quays"].asJsonArray[0].asJsonObject["chips"].asJsonArray[0].asJsonObject["chipId"].asString)
    }

    @Test
    fun finishingEarlyWithSendingPublishesTheListAndAFailureNamesItsCause() {
        // A wrong password makes the broker refuse the connection, so the failure path runs.
        saveSettings(password = "wrong")
        val lists = ListManager.getInstance(app)
        val list = lists.createList("Brebis", targetCount = 3)
        lists.addChipToList(list.id, "250112345600001")
        openList(list)
        // Tapping the progress area opens the finish-early choice; its neutral button finishes and
        // sends, and the next positive click confirms.
        host.current.findViewById<View>(R.id.layoutTargetProgress).performClick()
        host.run(100)
        dialog().click(AlertDialog.BUTTON_NEUTRAL)
        dialog().click(AlertDialog.BUTTON_POSITIVE)
        awaitSend { latestToast()?.startsWith("Échec de l'envoi") == true }
        // The toast is expected to carry the broker's refusal reason after the fixed prefix.
        assertTrue(latestToast()!!, latestToast()!!.startsWith("Échec de l'envoi : ") && "BAD_USER_NAME_OR_PASSWORD" in latestToast()!!)
        // The list stays finished early even though the send failed, but it is not marked as the
        // latest transferred list.
        assertTrue(lists.getList(list.id)!!.completedEarly)
        assertFalse(lists.getList(list.id)!!.isLatestTransferredList)

        // With the right password, the send button alone publishes again, and the status shows the
        // early finish.
        saveSettings()
        host.current.findViewById<View>(R.id.buttonSendMqtt).performClick()
        dialog().click(AlertDialog.BUTTON_POSITIVE)
        awaitSend { latestToast() == "Liste envoyée" }
        assertEquals("completed_early", JsonParser.parseString(retained()).asJsonObject["status"].asString)
    }
}
