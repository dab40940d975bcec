/*
 * Asks the Parse Cloud function fareEstimateOffline for a fare, sending the current ride's origin
 * and estimated destination as Float coordinates plus payment method and service ids.
 */
package com.quaderio.core

import com.parse.ParseCloud

/** Estimativa de tarifa em modo offline via Parse Cloud. */
internal suspend fun fareEstimateOffline(): HashMap<*, *>? {
    // A missing ride or field is sent as a null value.
    return ParseCloud.callFunction<HashMap<*, *>>(
        "fareEstimateOffline",
        mapOf(
            "latOrigin" to currentRide()?.addressOriginPoint?.latitude?.toFloat(),
            "lngOrigin" to currentRide()?.addressOriginPoint?.longitude?.toFloat(),
            "latDestiny" to currentRide()?.estimatedDestiny?.latitude?.toFloat(),
            "lngDestiny" to currentRide()?.estimatedDestiny?.longitude?.toFloat(),
            "paymentMethodId" to currentRide()?.paymentMethod?.objectId,
            "serviceId" to currentRide()?.service?.objectId
        )
    )
}
