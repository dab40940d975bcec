/*
 * Finds when the driver's first ride was created and stores that time as AppPreferences.firstYear,
 * blocking on the network.
 */
package com.quaderio.core

import android.util.Log
import com.parse.ParseException
import com.parse.ParseObject
import com.parse.ParseQuery
import java.util.Calendar

internal suspend fun loadFirstYear() {
    Log.d("ParseDriver", "getFirstYear: ")
    val corridaQuery = ParseQuery.getQuery<ParseObject>("Corrida")
    corridaQuery.orderByAscending("createdAt")
    corridaQuery.whereEqualTo("taxista", ParseDriver.getDriverId())
    // Ascending order makes the first match the earliest ride, and only createdAt is fetched.
    corridaQuery.selectKeys(listOf("createdAt"))
    // Stores epoch millis of this driver's earliest Corrida, or now when none exists. Other Parse
    // errors propagate and leave the preference unchanged.
    AppPreferences.getInstance().firstYear = try {
        corridaQuery.first?.createdAt?.time ?: Calendar.getInstance().timeInMillis
    } catch (e: ParseException) {
        // ParseQuery.first reports no match this way, so the case with no rides also ends up as
        // now.
        if (e.code == ParseException.OBJECT_NOT_FOUND) {
            Calendar.getInstance().timeInMillis
        } else {
            throw e
        }
    }
}
