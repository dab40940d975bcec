/*
 * Thin wrapper over AppPreferences that exposes the first ride time and records the app version;
 * each getInstance call builds a new wrapper around the same stored preferences.
 */
package com.quaderio.core

/** The app's session data, kept in its [AppPreferences]. */
class AppSession private constructor(val preferences: AppPreferences) {

    /** Epoch millis of the driver's first ride (0 until the driver is refreshed). */
    fun getFirstRideTime(): Long = preferences.firstYear

    fun setAppVersion(version: String) {
        preferences.setAppVersion(version)
    }

    companion object {
        fun getInstance(): AppSession = AppSession(AppPreferences.getInstance())
    }
}
