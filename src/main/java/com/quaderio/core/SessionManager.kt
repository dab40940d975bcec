/*
 * Holds one session per process, reached through getInstance. loadSession copies the driver from
 * DriverManager into instance once that manager is initialized, cityId reads the city pointer from
 * that driver, and setState and isActive record whether work is active. The start time and
 * odometer live in the private "session" preferences file, so they outlive the process; instance
 * and state live only in memory. clearSession empties instance and that file but leaves state as
 * it is.
 */
package com.quaderio.core

import android.content.Context
import com.parse.Parse
import com.parse.ParseObject

/**
 * The driver's working session: the loaded `Taxista` row ([instance]), its state, and the working
 * start time and odometer, which are kept in the device's preferences.
 */
class SessionManager private constructor() {

    /**
     * The preferences are looked up on every access, so Parse must be initialized before any of
     * these properties is read.
     */
    private val preferences
        get() = Parse.getApplicationContext().getSharedPreferences("session", Context.MODE_PRIVATE)

    /** The driver's row the session belongs to; set when the driver loads. */
    var instance: ParseObject? = null

    private var state: SessionState = SessionState.Cleared()

    /**
     * Reads -1 until a start time is stored, and again after clearSession empties the file.
     */
    var startWorkingTime: Long
        get() = preferences.getLong("startWorkingTime", -1)
        set(value) = preferences.edit().putLong("startWorkingTime", value).apply()

    var odometer: Float
        get() = preferences.getFloat("odometer", 0f)
        set(value) = preferences.edit().putFloat("odometer", value).apply()

    fun loadSession(): SessionManager {
        if (instance == null && DriverManager.isInitialized()) {
            instance = DriverManager.getDriver()
        }
        return this
    }

    /** Id of the driver's city (`Taxista.cidade`). */
    fun cityId(): String? = instance?.getParseObject("cidade")?.objectId

    fun setState(state: SessionState) {
        this.state = state
    }

    fun isActive(): Boolean = state is SessionState.ActiveSessionState

    fun clearSession() {
        instance = null
        preferences.edit().clear().apply()
    }

    sealed class SessionState {
        class ActiveSessionState : SessionState()
        class Cleared : SessionState()
    }

    companion object {
        private var current: SessionManager? = null

        /**
         * The getter below is renamed on the JVM because its default name would clash with this
         * getInstance().
         */
        fun getInstance(): SessionManager = current ?: SessionManager().also { current = it }

        val instance: SessionManager
            @JvmName("sessionManager") get() = getInstance()
    }
}
