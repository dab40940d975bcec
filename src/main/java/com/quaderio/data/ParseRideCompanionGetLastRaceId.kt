package com.quaderio.data

import com.quaderio.core.Driver
import com.parse.ParseObject
import com.parse.ParseQuery
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Gets driver lastRaceId or, if it is empty, the id of the driver's latest race
 * when its status is started, waiting client or accepted.
 *
 * Otherwise, or if anything fails, it returns null.
 *
 */
suspend fun ParseRide.Companion.getLastRaceId(): String? = withContext(Dispatchers.IO) {
    try {

        // A stored lastRaceId takes priority, and the query runs only when it is empty.
        if(Driver.lastRaceId.isNotEmpty()){
            return@withContext Driver.lastRaceId
        }

        // Only the driver's single newest ride is checked. An older active ride behind a finished
        // one is not found.
        val ride = ParseQuery.getQuery<ParseObject>("Corrida")
            .setLimit(1)
            .whereEqualTo("taxista", Driver.driverObject)
            .orderByDescending("createdAt").getFirst()

        if(ride != null) {
            val rideStatusId = ride.getParseObject("status")?.objectId
            // Statuses are compared by objectId, and a ride without a status falls to the else
            // branch and returns null.
            when (rideStatusId) {
                ParseRide.Status.Started().objectId,
                ParseRide.Status.WaitingClient().objectId,
                ParseRide.Status.Accepted().objectId -> {
                    return@withContext ride.objectId
                }
                else -> {
                    return@withContext null
                }
            }
        } else return@withContext null
    }catch (e: Exception){
        // Any failure returns null, the same result as having no active ride.
        return@withContext null
    }
}
