/*
 * Holds one AMQP connection and channel behind the lock of its synchronized methods. connect opens
 * or reuses them and records the publish routing key, send publishes on that channel, and
 * subscribe binds a fresh queue to a key and feeds message bodies to a callback. close drops the
 * connection and channel. Callers must connect first: before that, send does nothing and subscribe
 * throws.
 */
package com.quaderio.services.realtime

import android.util.Log
import com.rabbitmq.client.AMQP
import com.rabbitmq.client.Channel
import com.rabbitmq.client.Connection
import com.rabbitmq.client.ConnectionFactory
import com.rabbitmq.client.DefaultConsumer
import com.rabbitmq.client.Envelope
import org.json.JSONObject

/**
 * The realtime channel: one AMQP connection to the broker named by the config's realtime url
 * (an amqp:// uri). Messages are published on the broker's topic exchange under a routing key;
 * whoever follows a ride (or a chat) binds a queue to that key.
 *
 * Settings keys: "SERVER_URL_KEY" (amqp uri), "ROUTING_KEY" (where send() publishes) and
 * "CONNECTION_NAME" (the name the broker shows for the connection).
 */
class RealtimeManager private constructor() {
    private var connection: Connection? = null
    private var channel: Channel? = null
    private var serverUrl: String? = null
    private var routingKey: String? = null

    /**
     * Opens the connection, or keeps the open one when the url is the same. Blocking: call it off
     * the main thread. Throws when the broker cannot be reached.
     */
    @Synchronized
    fun connect(settings: Map<String, String?>): RealtimeManager {
        val url = settings[SERVER_URL_KEY]
        // Reconnects when there is no open connection or the url has changed, and close() clears
        // the old fields first. If setUri or newConnection throws, the fields stay null and
        // isConnected stays false.
        if (connection?.isOpen != true || url != serverUrl) {
            close()
            val factory = ConnectionFactory()
            factory.setUri(url)
            val newConnection = factory.newConnection(settings[CONNECTION_NAME])
            channel = newConnection.createChannel()
            connection = newConnection
            serverUrl = url
            Log.d(TAG, "connected to ${newConnection.address}")
        }
        // Applied whether or not the connection was reused. Settings without ROUTING_KEY keep the
        // previous key, which close() also keeps.
        settings[ROUTING_KEY]?.let { routingKey = it }
        return this
    }

    fun isConnected(): Boolean = connection?.isOpen == true

    /**
     * Publishes the json under the routing key of the last connect().
     */
    @Synchronized
    fun send(json: JSONObject) {
        // Without a routing key or a channel, the message is dropped silently.
        val key = routingKey ?: return
        val openChannel = channel ?: return
        openChannel.basicPublish(EXCHANGE, key, null, json.toString().toByteArray(Charsets.UTF_8))
    }

    /**
     * Receives every message published under routingKey (on a queue of this connection) until
     * unsubscribe(tag). Returns the consumer tag.
     */
    @Synchronized
    fun subscribe(routingKey: String, onMessage: (String) -> Unit): String {
        val openChannel = channel ?: throw IllegalStateException("not connected")
        // The no-argument queueDeclare creates a server-named, exclusive, auto-delete queue, so
        // the queue lives only as long as this connection.
        val queue = openChannel.queueDeclare().queue
        openChannel.queueBind(queue, EXCHANGE, routingKey)
        // With autoAck true, the broker counts a message as delivered once it is sent, so a
        // message lost in onMessage is not redelivered.
        return openChannel.basicConsume(queue, true, object : DefaultConsumer(openChannel) {
            override fun handleDelivery(
                consumerTag: String,
                envelope: Envelope,
                properties: AMQP.BasicProperties?,
                body: ByteArray
            ) {
                // Runs on the client library's consumer thread, not the main thread; the body is
                // decoded as UTF-8, as send encodes it.
                onMessage(String(body, Charsets.UTF_8))
            }
        })
    }

    @Synchronized
    fun unsubscribe(tag: String) {
        try {
            channel?.basicCancel(tag)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    @Synchronized
    fun close() {
        try {
            // Errors while closing are only logged, and the fields are reset regardless, so a
            // later connect starts fresh.
            connection?.takeIf { it.isOpen }?.close()
        } catch (e: Exception) {
            e.printStackTrace()
        }
        connection = null
        channel = null
        serverUrl = null
    }

    companion object {
        private const val TAG = "RealtimeManager"
        const val SERVER_URL_KEY = "SERVER_URL_KEY"
        const val ROUTING_KEY = "ROUTING_KEY"
        const val CONNECTION_NAME = "CONNECTION_NAME"

        /**
         * The topic exchange every AMQP broker declares.
         */
        const val EXCHANGE = "amq.topic"

        private val instance = RealtimeManager()

        fun getInstance(): RealtimeManager = instance
    }
}
