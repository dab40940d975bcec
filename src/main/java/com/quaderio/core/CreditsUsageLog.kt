/*
 * Loads the driver's recent LogCreditos rows from the server and maps each row into a
 * Driver.CreditUsageEntry.
 */
package com.quaderio.core

import com.parse.ParseObject
import com.parse.ParseQuery
import org.json.JSONObject

/**
 * Blocks on the network. Driver.getCreditsUsageLog runs it on the IO dispatcher, and a failed
 * query throws to that caller.
 */
internal suspend fun creditsUsageLog(): List<Driver.CreditUsageEntry> {
    val query = ParseQuery.getQuery<ParseObject>("LogCreditos")
    query.orderByDescending("createdAt")
    query.whereEqualTo("condutor", ParseDriver.getDriverId())
    // Newest first, capped at 100 entries.
    query.limit = 100
    return query.find()!!.map {
        // Missing pointers become "", a missing log becomes an empty JSONObject; a null objectId
        // or createdAt throws.
        Driver.CreditUsageEntry(
            it.objectId!!,
            it.getJSONObject("log") ?: JSONObject(),
            it.createdAt!!,
            it.getParseObject("status_credito")?.objectId ?: "",
            it.getParseObject("corrida")?.objectId ?: "",
            it.getParseObject("corrida_offline")?.objectId ?: "")
    }
}
