/*
 * Shares one LocationManager subscription among any number of RideListener objects. The first
 * addListener starts GPS and network updates, and removing the last listener stops them. Each fix
 * is stored as latest, checked for a mock provider, and handed to every listener as a
 * LocationUpdate through both onLocationChanged and onLocationUpdate. Provider changes become
 * onLocationStatusChanged and onAccuracyModeChanged calls. startUpdates and stopUpdates are
 * synchronized and guarded by updating, so updates are never requested twice at once.
 */
package com.quaderio.core

import android.annotation.SuppressLint
import android.content.Context
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Bundle
import android.os.Looper
import android.util.Log
import com.parse.Parse
import java.util.concurrent.CopyOnWriteArrayList

/**
 * The device position, from Android's LocationManager (GPS and network providers). Updates are
 * requested while at least one listener is registered and handed to every listener.
 */
object LocationService {
    private const val TAG = "LocationService"
    /**
     * Updates come at most about once a second per provider, with no minimum distance (the 0f
     * passed below).
     */
    private const val MIN_TIME_MS = 1000L
    private val PROVIDERS = listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER)

    private val listeners = CopyOnWriteArrayList<RideListener>()
    private var latest: Location? = null
    private var updating = false

    class LocationUpdate(
        val latitude: Double,
        val longitude: Double,
        val speed: Float,
        val accuracy: Float,
        val rotation: Float
    )

    interface RideListener {
        fun onLocationChanged(locationUpdate: LocationUpdate) {}
        fun onLocationUpdate(location: LocationUpdate) {}
        fun onLocationStatusChanged() {}
        fun onAccuracyModeChanged(enabled: Boolean, highAccuracyMode: Boolean) {}
        fun onMockLocationDetected() {}
    }

    /**
     * Registered on the main looper, so every listener callback made from here runs on the main
     * thread.
     */
    private val androidListener = object : LocationListener {
        override fun onLocationChanged(location: Location) {
            latest = location
            // Mock fixes are still delivered; listeners are only warned about them first.
            @Suppress("DEPRECATION")
            if (location.isFromMockProvider) listeners.forEach { it.onMockLocationDetected() }
            val update = LocationUpdate(
                location.latitude, location.longitude, location.speed, location.accuracy, location.bearing
            )
            listeners.forEach {
                it.onLocationChanged(update)
                it.onLocationUpdate(update)
            }
        }

        override fun onProviderEnabled(provider: String) = onProvidersChanged()

        override fun onProviderDisabled(provider: String) = onProvidersChanged()

        @Deprecated("Deprecated in Java")
        override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) {
        }
    }

    fun addListener(listener: RideListener) {
        // addIfAbsent stops a listener added twice from getting each update twice. startUpdates
        // returns early when updates already run.
        listeners.addIfAbsent(listener)
        startUpdates()
    }

    fun register(listener: RideListener) = addListener(listener)

    fun removeListener(listener: RideListener) {
        listeners.remove(listener)
        // Updates stop only when the last listener leaves.
        if (listeners.isEmpty()) stopUpdates()
    }

    fun remove(listener: RideListener) = removeListener(listener)

    /**
     * The newest of the last position received and the providers' last known ones, else null.
     */
    @SuppressLint("MissingPermission")
    fun getLastLocation(): Location? = try {
        // Example: a GPS last known fix at time 5000, a network fix at 7000 and latest at 6000
        // give the network fix. Any failure falls back to latest, which is null before the first
        // fix.
        val manager = systemManager()
        (PROVIDERS.filter { manager.allProviders.contains(it) }
            .mapNotNull { manager.getLastKnownLocation(it) } + listOfNotNull(latest))
            .maxByOrNull { it.time }
    } catch (e: Exception) {
        Log.d(TAG, "getLastLocation: ${e.message}")
        latest
    }

    fun lastLocation(): Location? = getLastLocation()

    fun getCurrentLocation(): Location? = getLastLocation()

    private fun systemManager() =
        Parse.getApplicationContext().getSystemService(Context.LOCATION_SERVICE) as LocationManager

    /** Starts the updates for the registered listeners (again once the permission is granted). */
    @SuppressLint("MissingPermission")
    @Synchronized
    fun startUpdates() {
        if (updating || listeners.isEmpty()) return
        try {
            val manager = systemManager()
            PROVIDERS.filter { manager.allProviders.contains(it) }.forEach {
                manager.requestLocationUpdates(it, MIN_TIME_MS, 0f, androidListener, Looper.getMainLooper())
            }
            // updating is set only after every request has succeeded. A missing permission leaves
            // it false, so the next startUpdates or addListener tries again.
            updating = true
            // Tells every listener the providers' current state at once, instead of waiting for a
            // change.
            onProvidersChanged()
        } catch (e: SecurityException) {
            Log.d(TAG, "startUpdates: no location permission")
        }
    }

    @Synchronized
    private fun stopUpdates() {
        if (!updating) return
        systemManager().removeUpdates(androidListener)
        updating = false
    }

    private fun onProvidersChanged() {
        val manager = systemManager()
        val gps = manager.isProviderEnabled(LocationManager.GPS_PROVIDER)
        // Example: GPS off and network on gives enabled true and high accuracy false.
        val enabled = gps || manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
        listeners.forEach {
            it.onLocationStatusChanged()
            it.onAccuracyModeChanged(enabled, gps)
        }
    }
}
