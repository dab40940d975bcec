/*
 * A process-wide singleton, reached through getInstance. Its only action stops ForegroundService
 * through the Parse application context, so no Activity or Service is needed to call it.
 */
package com.quaderio.services.location

import android.content.Intent
import android.util.Log
import com.parse.Parse
import com.quaderio.services.ForegroundService

/**
 * Ride tracking: the foreground service that stores the ride's positions.
 */
class LocationManager private constructor() {

    /**
     * Stops the tracking service, so no more positions are stored or sent for the ride.
     */
    fun disableTracking() {
        Log.d(TAG, "disableTracking: ")
        val context = Parse.getApplicationContext()
        // Stopping a service that is not running does nothing.
        context.stopService(Intent(context, ForegroundService::class.java))
    }

    companion object {
        private const val TAG = "LocationManager"
        private val instance = LocationManager()

        fun getInstance(): LocationManager = instance
    }
}
