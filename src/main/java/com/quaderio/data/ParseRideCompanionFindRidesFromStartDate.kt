package com.quaderio.data

import android.util.Log
import com.quaderio.core.Driver
import com.parse.ParseObject
import com.parse.ParseQuery
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.util.Date

/**
 * Finds rides from startDate until current date
 *
 * @param startDate Start date
 * @param isOfflineRidesQuery true if you want to query offline rides
 * @param status Status of the rides
 *
 * @return List of ParseRide cut down to only contain total and status in the parseObject
 * @throws ParseException if query fails
 *
 */
suspend fun ParseRide.Companion.findRidesFromStartDate(
    startDate: Date,
    isOfflineRidesQuery: Boolean,
    status: ParseRide.Status
): List<ParseRide> = withContext(Dispatchers.IO) {
    Log.d("ParseRide", "findRidesFromStartDate: $startDate - $isOfflineRidesQuery")
    val query = ParseQuery.getQuery<ParseObject>(if(isOfflineRidesQuery) "CorridaOffline" else "Corrida").apply {
        orderByAscending("createdAt")
        whereEqualTo("taxista", Driver.driverObject)
        // Only rides whose status points to this exact status object are matched.
        whereEqualTo("status", status.parseObject)
        // There is no upper bound, so the range runs up to the present.
        whereGreaterThanOrEqualTo("createdAt", startDate)
        selectKeys(listOf("total", "status"))
        // Results are sorted oldest first, so only the earliest 70 rides from startDate are
        // returned and later ones are left out.
        limit = 70
    }
    query.find().map { ParseRide.get(it) }
}
