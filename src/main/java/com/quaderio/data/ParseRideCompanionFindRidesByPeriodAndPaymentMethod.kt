package com.quaderio.data

import android.util.Log
import com.quaderio.core.Driver
import com.parse.ParseObject
import com.parse.ParseQuery
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.util.Date

/**
 * Finds rides by period and optional payment method.
 *
 * @param isOfflineRidesQuery true if you want to query offline rides
 * @param paymentMethod Optional ride payment method
 * @param startDate Start date
 * @param endDate End date
 *
 * @return Array of ParseRide cut down to only contain origin, destination, destination text, total, status and payment method in the parseObject
 * @throws ParseException if query fails
 *
 */
suspend fun ParseRide.Companion.findRidesByPeriodAndPaymentMethod(
    isOfflineRidesQuery: Boolean,
    startDate: Date,
    endDate: Date,
    paymentMethod: ParseRide.RidePaymentMethod?
): Array<ParseRide> = withContext(Dispatchers.IO) {
    Log.d("ParseRide", "findRidesByPeriod: ")
    val query = ParseQuery.getQuery<ParseObject>(if(isOfflineRidesQuery) "CorridaOffline" else "Corrida").apply {
        // The payment filter is added only when paymentMethod is non-null, so null matches rides
        // with any payment method.
        paymentMethod?.let { whereEqualTo("metodo_pagamento", it.parseObject) }
        orderByDescending("createdAt")
        whereEqualTo("taxista", Driver.driverObject)
        // Both bounds are inclusive, so rides created exactly at startDate or endDate are
        // included.
        whereGreaterThanOrEqualTo("createdAt", startDate)
        whereLessThanOrEqualTo("createdAt", endDate)
        // Only these fields are fetched, so other fields on the returned ride objects are not
        // populated.
        selectKeys(listOf("origem", "destino", "destino_texto", "total", "status", "metodo_pagamento"))
        // At most 500 rides are returned. Because results are sorted newest first, the oldest
        // rides in a longer period are the ones left out.
        limit = 500
    }

    query.find().map { ParseRide.get(it) }.toTypedArray()
}
