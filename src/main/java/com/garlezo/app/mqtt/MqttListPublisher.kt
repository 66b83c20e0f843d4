/*
 * Publishes a complete chip list to an MQTT broker and reports the outcome through a callback.
 * After its checks, publish builds the topic and the JSON payload, opens a new MQTT 3 client for
 * this call, chains connect and publish as futures, then disconnects and calls back with either
 * the topic or the root error.
 */
package com.garlezo.app.mqtt

import com.hivemq.client.mqtt.MqttClient
import com.hivemq.client.mqtt.datatypes.MqttQos
import com.garlezo.app.ChipList

class MqttListPublisher(
    private val serializer: MqttListSerializer = MqttListSerializer()
) {

    fun publish(
        list: ChipList,
        settings: MqttSettings,
        callback: (Result<String>) -> Unit
    ) {
        // Failures go to the callback rather than being thrown.
        if (!settings.isConfigured) {
            callback(Result.failure(IllegalStateException("MQTT configuration is incomplete")))
            return
        }
        // A zero or negative target is refused even if isComplete is true.
        if (list.targetCount <= 0 || !list.isComplete) {
            callback(Result.failure(IllegalStateException("Only complete target lists can be sent")))
            return
        }

        val topic = buildTopic(settings.username)
        val payload = serializer.serialize(list).toByteArray(Charsets.UTF_8)

        val client = MqttClient.builder()
            .useMqttVersion3()
            .identifier(settings.clientId)
            .serverHost(settings.host)
            .serverPort(settings.port)
            .let { builder ->
                if (settings.useTls) builder.sslWithDefaultConfig() else builder
            }
            .buildAsync()

        client
            .connectWith()
            .cleanSession(true)
            .simpleAuth()
            .username(settings.username)
            .password(settings.password.toByteArray(Charsets.UTF_8))
            .applySimpleAuth()
            .send()
            .thenCompose {
                // Runs only after a successful connect; retain keeps this payload on the broker as
                // the topic's latest value.
                client
                    .publishWith()
                    .topic(topic)
                    .qos(MqttQos.AT_LEAST_ONCE)
                    .retain(true)
                    .payload(payload)
                    .send()
            }
            .whenComplete { _, error ->
                client.disconnect()
                if (error == null) {
                    callback(Result.success(topic))
                } else {
                    // Future errors usually arrive wrapped, for example in a CompletionException,
                    // so the innermost cause is passed on.
                    callback(Result.failure(error.rootCause()))
                }
            }
    }

    internal fun buildTopic(username: String): String {
        // Example: "--Ana.B!" becomes "--ana-b-" and then "ana-b"; a name with no usable
        // characters yields "client".
        val safeUser = username
            .lowercase()
            .replace(Regex("[^a-z0-9_-]"), "-")
            .trim('-')
            .ifBlank { "client" }
        return "garlezo/v1/clients/$safeUser/lists/latest"
    }

    private fun Throwable.rootCause(): Throwable {
        var current = this
        while (current.cause != null && current.cause !== current) {
            current = current.cause!!
        }
        return current
    }
}
