/*
 * Typed getters and setters over one private SharedPreferences file, each reading or writing a
 * fixed key. Setters use apply, so a value is visible at once and written to disk in the
 * background. A ride is stored as two keys: the ride id under the key, and its status id under the
 * key plus ".status". The two are written and removed together. Today's earnings carry the day
 * they were written. getInstance resolves the file through Parse's application context, so Parse
 * must be initialized first.
 */
package com.quaderio.core

import android.content.Context
import android.content.SharedPreferences
import com.parse.Parse
import com.quaderio.data.ParseRide
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * The device's data (SharedPreferences "app_preferences"): first ride time, request mode, the
 * stored rides, forced update, today's earnings, the pay-in-app token and account label, and the
 * alert tone.
 */
class AppPreferences private constructor(private val preferences: SharedPreferences) {

    /** Epoch millis of the driver's first ride (0 until loaded). */
    var firstYear: Long
        get() = preferences.getLong("firstYear", 0L)
        set(value) = preferences.edit().putLong("firstYear", value).apply()

    /** The pay-in-app session token. */
    var token: String?
        get() = preferences.getString("token", null)
        set(value) = preferences.edit().putString("token", value).apply()

    fun getRequestMode(): String? = preferences.getString("requestMode", null)

    fun remove(key: String) {
        // Removes the pair written by saveRide; a missing key is ignored.
        preferences.edit().remove(key).remove("$key.status").apply()
    }

    /** Stores a ride under key (currentRide, currentRequest, currentTaximeterRide). */
    fun saveRide(key: String, rideId: String?, statusId: String?) {
        preferences.edit().putString(key, rideId).putString("$key.status", statusId).apply()
    }

    fun getRide(key: String): StoredRide? {
        // The status key decides presence. With no status stored the ride reads as null even when
        // an id is there, while a status stored with no id gives a StoredRide whose rideId is
        // null.
        val statusId = preferences.getString("$key.status", null) ?: return null
        return StoredRide(preferences.getString(key, null), ParseRide.Status.from(statusId))
    }

    fun getForceUpdateVersion(): Int = preferences.getInt("forceUpdateVersion", 0)

    fun setForceUpdateVersion(version: Int) {
        preferences.edit().putInt("forceUpdateVersion", version).apply()
    }

    fun getForceUpdateIntensity(): String? = preferences.getString("forceUpdateIntensity", null)

    fun setForceUpdateIntensity(intensity: String?) {
        preferences.edit().putString("forceUpdateIntensity", intensity).apply()
    }

    /** Today's earnings; a value stored on another day reads 0. */
    fun getTodayEarnings(): Float =
        if (preferences.getString("todayEarningsDay", null) == today()) preferences.getFloat("todayEarnings", 0f) else 0f

    fun setTodayEarnings(earnings: Float) {
        // Stamps the day along with the value. A value saved yesterday reads 0 today and keeps
        // reading 0 until the next set.
        preferences.edit().putString("todayEarningsDay", today()).putFloat("todayEarnings", earnings).apply()
    }

    fun getEarningsHidden(): Boolean = preferences.getBoolean("earningsHidden", false)

    fun setEarningsHidden(hidden: Boolean) {
        preferences.edit().putBoolean("earningsHidden", hidden).apply()
    }

    fun setAccountLabel(label: String) {
        preferences.edit().putString("accountLabel", label).apply()
    }

    fun getRideAlertTone(): String = preferences.getString("rideAlertTone", null) ?: "default"

    fun setAppVersion(version: String) {
        preferences.edit().putString("appVersion", version).apply()
    }

    /**
     * Gives the day as yyyy-MM-dd in the device's time zone. Locale.US keeps the digits the same
     * whatever the device language, so the stored day and the current day compare as plain
     * strings.
     */
    private fun today() = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date())

    /** A stored ride: active once the driver has accepted it, until it ends. */
    class StoredRide(val rideId: String?, val status: ParseRide.Status) {
        // Any other status, such as a new request, counts as not active.
        val isActive: Boolean
            get() = status is ParseRide.Status.Accepted || status is ParseRide.Status.WaitingClient ||
                    status is ParseRide.Status.Started
    }

    companion object {
        fun getInstance(): AppPreferences = AppPreferences(
            Parse.getApplicationContext().getSharedPreferences("app_preferences", Context.MODE_PRIVATE)
        )

        fun clear() {
            // Drops every key, including the pay-in-app token and the forced update values, not
            // only the ride entries.
            getInstance().preferences.edit().clear().apply()
        }
    }
}
