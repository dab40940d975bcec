package com.quaderio.core

/** Limpa a sessão e notifica o callback. */
internal suspend fun cancelAndNotify(callback: RideManager.CancellationCallback) {
    // Marks the session Cleared before clearing it, and the callback always receives true.
    SessionManager.instance.loadSession().setState(SessionManager.SessionState.Cleared())
    SessionManager.instance.clearSession()
    callback.onDone(true)
}
