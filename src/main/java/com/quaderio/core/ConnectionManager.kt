/*
 * Keeps one realtime connection and at most one chat subscription. chatId names the chat that is
 * wanted, and chatTag is the subscription handle, set only after subscribe succeeds. connect,
 * connectChat and checkConnection all end in connectNow on a new IO coroutine. connectNow,
 * connectChat and disconnect lock the same object, so a chat switch and a connect never
 * interleave. Incoming chat bodies are parsed into a Message and handed to every listener.
 */
package com.quaderio.core

import android.util.Log
import com.quaderio.core.config.AppConfigHolder
import com.quaderio.services.realtime.RealtimeManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.json.JSONObject
import java.util.concurrent.CopyOnWriteArrayList

/**
 * The driver's connection to the realtime channel, and the ride's chat on it: messages published
 * under the chat id ({"text": "...", "silent": false}) reach every MessageListener.
 * The work runs on the IO dispatcher, so the calls return at once.
 */
object ConnectionManager {
    private const val TAG = "ConnectionManager"

    private val listeners = CopyOnWriteArrayList<MessageListener>()
    private var chatId: String? = null
    private var chatTag: String? = null

    class Message(val text: String, val isSilent: Boolean)

    interface MessageListener {
        fun onRideMessage(message: Message)
    }

    fun addListener(listener: MessageListener) {
        // addIfAbsent stops a listener that is added twice from getting each message twice.
        listeners.addIfAbsent(listener)
    }

    fun removeListener(listener: MessageListener) {
        listeners.remove(listener)
    }

    fun connect() {
        CoroutineScope(Dispatchers.IO).launch { connectNow() }
    }

    fun disconnect() {
        CoroutineScope(Dispatchers.IO).launch {
            synchronized(this@ConnectionManager) {
                // chatId is kept. With chatTag cleared, a later checkConnection sees a wanted chat
                // with no subscription and connects again.
                chatTag = null
                RealtimeManager.getInstance().close()
            }
        }
    }

    /**
     * Connects again when the connection (or the chat subscription) was lost.
     */
    fun checkConnection() {
        if (!RealtimeManager.getInstance().isConnected() || (chatId != null && chatTag == null)) connect()
    }

    fun onRideStarted() {
        checkConnection()
    }

    fun connectChat(chatId: String) {
        synchronized(this) {
            // Switching to another chat drops the old subscription first. Asking for the same chat
            // keeps the existing subscription, and connect still runs.
            if (this.chatId != chatId) {
                chatTag?.let { RealtimeManager.getInstance().unsubscribe(it) }
                chatTag = null
                this.chatId = chatId
            }
        }
        connect()
    }

    fun isChatConnected(): Boolean = chatTag != null && RealtimeManager.getInstance().isConnected()

    @Synchronized
    private fun connectNow() {
        try {
            // With no realtime URL configured, nothing connects and chatTag stays null.
            val url = AppConfigHolder.getConfig().urlRealTimeAlternative ?: return
            val realtime = RealtimeManager.getInstance().connect(
                mapOf(
                    RealtimeManager.SERVER_URL_KEY to url,
                    RealtimeManager.CONNECTION_NAME to Driver.driverId + "-gocar"
                )
            )
            val id = chatId
            // Subscribes only when a chat is wanted and not yet subscribed, so repeated connects
            // never subscribe twice.
            if (id != null && chatTag == null) {
                chatTag = realtime.subscribe(id) { body -> onChatMessage(body) }
                Log.d(TAG, "chat connected: $id")
            }
        } catch (e: Exception) {
            // Failures are only logged. chatTag stays unset, so a later checkConnection with a
            // chat wanted tries again.
            Log.d(TAG, "connect failed: ${e.message}")
        }
    }

    private fun onChatMessage(body: String) {
        try {
            val json = JSONObject(body)
            // optString gives "" for a missing text, and silent defaults to false. A body that
            // isn't JSON is logged and dropped.
            val message = Message(json.optString("text"), json.optBoolean("silent", false))
            listeners.forEach { it.onRideMessage(message) }
        } catch (e: Exception) {
            Log.d(TAG, "bad chat message: $body")
        }
    }
}
