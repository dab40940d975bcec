package com.quaderio.data

import android.util.Log
import com.parse.ParseCloud
import com.parse.ParseObject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Gets ride with specified id
 *
 * @param rideId Ride id
 * @return Ride with specified rideId, or null
 */
suspend fun ParseRide.Companion.get(rideId: String) : ParseRide? = withContext(Dispatchers.IO) {
    Log.d("ParseRide", "get: rideId=$rideId")
    // A blank id returns null without calling the cloud function.
    if (rideId.isBlank()) {
        null
    } else {
        try {
            ParseCloud.callFunction<ParseObject>("getRace",   mapOf("raceID" to rideId))?.let { ParseRide(it) }
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
    }
}
