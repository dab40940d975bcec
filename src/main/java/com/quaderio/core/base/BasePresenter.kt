/*
 * Gives presenters a coroutine scope on the IO dispatcher under a SupervisorJob, so one failed
 * launch does not cancel the scope or its other jobs, and forwards CoreHub's connectivity callback
 * to an overridable onConnectionChanged.
 */
package com.quaderio.core.base

import com.quaderio.core.CoreHub
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlin.coroutines.CoroutineContext

/**
 * Presenters run their work in their own scope (off the main thread; views are updated with
 * runOnMainThread) and hear the connectivity changes of [CoreHub] once registered there.
 */
abstract class BasePresenter : CoroutineScope, CoreHub.ConnectivityListener {

    override val coroutineContext: CoroutineContext = SupervisorJob() + Dispatchers.IO

    open fun onConnectionChanged(isConnected: Boolean, airplaneMode: Boolean) {
    }

    override fun onConnectivityChanged(connected: Boolean, airplaneModeOn: Boolean) {
        onConnectionChanged(connected, airplaneModeOn)
    }

    /**
     * Ignored unless a subclass overrides it.
     */
    override fun onRealtimeEnabledChanged(enabled: Boolean) {
    }
}
