/*
 * Computes the current ride's price breakdown. If a payment value is already stored, it returns
 * that. Otherwise it asks the calculatePriceNew cloud function, and if that throws it falls back
 * to calculateOffline with the raw script stream. The final value is written to the ride and
 * persisted under the ride's key, and the breakdown is returned as a RideManager.RideCallback.
 * RideManager.calculatePaymentInfo sends the tracking log before calling it.
 */
package com.quaderio.core

import android.util.Log
import com.google.android.gms.maps.model.LatLng
import com.quaderio.data.db.AppRoomDatabase
import com.parse.ParseCloud
import java.io.InputStream

internal suspend fun paymentInfo(stream: InputStream): RideManager.RideCallback {
    Log.d("RideManager", "getPaymentInfo")

    // Valor já definido: devolve sem recalcular
    if (currentRide()?.paymentValue != null && currentRide()?.paymentValue != 0.0) {
        return RideManager.RideCallback(
            0.0,
            0.0,
            0.0,
            0.0,
            currentRide()?.paymentValue,
            currentRide()?.paymentMethodText
        )
    }

    var priceDetail: HashMap<String?, String?>? = null

    // If the cloud call throws, the price is computed locally from the stored "track2" route and
    // the ride's estimated price.
    try {
        // distance() sums the stored track2 points in meters, and the city comes from the saved
        // session.
        priceDetail =
            ParseCloud.callFunction<HashMap<String?, String?>?>(
                "calculatePriceNew",
                hashMapOf(
                    "raceID" to currentRide()?.id,
                    "distance" to distance(),
                    "cityID" to SessionManager.instance.loadSession().cityId()
                )
            )
    } catch (e: Exception) {
        Log.d(
            "RideManager",
            "Offline Calculus: serviceId:" + currentRide()?.service?.objectId + " config:" + config()
                .summary()
        )

        val dao = AppRoomDatabase.get().trackDAO()

        // Throws if the ride or its endPoint is null. Index 0 is latitude and index 1 is
        // longitude.
        priceDetail = calculateOffline(
            LatLng(
                currentRide()!!.endPoint!![0],
                currentRide()!!.endPoint!![1]
            ),
            currentRide()?.destinationPoint,
            distance(),
            duration(dao.getTrackRouteByRaceId(currentRide()?.id, "track2")),
            stream,
            currentRide()?.estimatedPrice,
            config().summary()

        )

    }

    // Throws NullPointerException when the cloud call returned null instead of a map.
    Log.d("RideManager", "Price Ride final: " + priceDetail!!["valor_final"])

    // A missing "valor_final" stores 0.0, which the early return treats as not yet priced, so the
    // next call recalculates.
    currentRide()?.paymentValue = priceDetail["valor_final"]?.toDouble() ?: 0.0
    // The key follows the kind of ride: a taximeter ride is saved under currentTaximeterRide and
    // any other ride under currentRide.
    persistRideInfo(if (currentRide()?.isTaximeter() == true) "currentTaximeterRide" else "currentRide", currentRide()?.id, currentRide()?.status?.objectId)

    return RideManager.RideCallback(
        priceDetail?.get("preco_corrida")?.toDouble(),
        priceDetail?.get("desconto_promocao")?.toDouble(),
        priceDetail?.get("taxa")?.toDouble(),
        priceDetail?.get("tempo")?.toDouble(),
        priceDetail?.get("valor_final")?.toDouble(),
        currentRide()?.paymentMethodText
    )
}
