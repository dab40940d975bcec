/*
 * A single BroadcastReceiver that, once start registers it, turns each connectivity or
 * airplane-mode broadcast into one onConnectivityChanged call on every registered listener. The
 * listeners are kept in a CopyOnWriteArraySet, so adding a listener twice has no effect and a
 * listener may unregister while a broadcast is being handed out.
 */
package com.quaderio.core

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.os.Build
import android.provider.Settings
import java.util.concurrent.CopyOnWriteArraySet

/** Hands Android's connectivity and airplane mode broadcasts to the registered listeners. */
class CoreHub private constructor() : BroadcastReceiver() {

    interface ConnectivityListener {
        fun onConnectivityChanged(connected: Boolean, airplaneModeOn: Boolean)
        fun onRealtimeEnabledChanged(enabled: Boolean)
    }

    private val listeners = CopyOnWriteArraySet<ConnectivityListener>()

    fun register(listener: ConnectivityListener) {
        listeners.add(listener)
    }

    fun unregister(listener: ConnectivityListener) {
        listeners.remove(listener)
    }

    /** Starts listening to the broadcasts (called once by the application). */
    fun start(context: Context) {
        val filter = IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION).apply {
            addAction(Intent.ACTION_AIRPLANE_MODE_CHANGED)
        }
        // From Android 13 a receiver registered at run time says whether other apps may reach it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) context.registerReceiver(this, filter, Context.RECEIVER_EXPORTED)
        else context.registerReceiver(this, filter)
    }

    override fun onReceive(context: Context, intent: Intent) {
        val connectivity = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // The state is read fresh from the system rather than from the intent, so both broadcast
        // kinds report the same pair. No active network counts as not connected.
        val connected = connectivity.activeNetworkInfo?.isConnected == true
        val airplaneMode = Settings.Global.getInt(context.contentResolver, Settings.Global.AIRPLANE_MODE_ON, 0) != 0
        listeners.forEach { it.onConnectivityChanged(connected, airplaneMode) }
    }

    companion object {
        /**
         * Created eagerly with the companion object; addListener is the same as instance.register.
         */
        val instance = CoreHub()

        fun addListener(listener: ConnectivityListener) {
            instance.register(listener)
        }
    }
}
