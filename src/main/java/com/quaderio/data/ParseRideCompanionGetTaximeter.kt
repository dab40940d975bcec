package com.quaderio.data

import android.util.Log
import com.parse.ParseObject
import com.parse.ParseQuery
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Gets the offline (taximeter) ride by its id
 *
 * @param rideId Ride id
 * @return Offline ride with specified rideId, or null
 */
suspend fun ParseRide.Companion.getTaximeter(rideId: String) : ParseRide? = withContext(Dispatchers.IO) {
    Log.d("ParseRide", "get: rideId=$rideId")
    if (rideId.isBlank()) {
        null
    } else {
        try {
            // Unlike get, this reads CorridaOffline directly by objectId rather than through a
            // cloud function.
            ParseQuery.getQuery<ParseObject>("CorridaOffline").get(rideId)?.let { ParseRide(it) }
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
    }

}
