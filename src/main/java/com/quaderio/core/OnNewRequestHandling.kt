/*
 * Handles a pushed ride request. It loads the ride by id and checks RideManager's shared
 * currentRide and currentRequest to decide whether to skip it. It records the arrival statuses.
 * When the request is shown, the ride becomes RideManager.currentRequest and the callback is told.
 * RideManager.continueRequest runs it after awaitInstance has restored the stored state, so the
 * checks see the restored ride and request.
 */
package com.quaderio.core

import android.location.Location
import android.util.Log
import com.quaderio.data.ParseRide
import com.quaderio.data.get
import com.quaderio.utils.Analytics
import com.parse.ParseGeoPoint
import kotlinx.coroutines.CoroutineScope

/**
 * Recebe uma nova requisição computando estado e disparando UI.
 */
internal suspend fun CoroutineScope.onNewRequestHandling(
    location: Location,
    rideId: String,
    callback: RideManager.CancellationCallback
) {
    val ride: ParseRide? = ParseRide.get(rideId)
    val point = ParseGeoPoint(
        location.latitude,
        location.longitude
    )
    // A ride that is not found, or one without an origin, gives false, because isNearby returns
    // false when there is no origin. With a radius of zero or unset, any origin counts as near.
    val isNearby: Boolean = RideManager.isNearby(point, ride?.addressOriginPoint)

    val skip = try {
        // Skip while a taximeter ride runs, when the ride is already the current one, or while
        // another request is pending.
        when {
            RideManager.currentRide?.isTaximeter() == true -> true
            RideManager.currentRide?.getId() == rideId -> true
            RideManager.currentRequest != null -> true
            else -> {
                // Só exibe se o status do motorista permitir, o modo não for "force" e a origem estiver próxima
                !(Driver.getStatus() !is Driver.Status.Unavailable &&
                        AppPreferences.getInstance().getRequestMode() != "force" && isNearby)
            }
        }
    } catch (e: Exception) {
        // Any failure while deciding counts as a skip, so the request is never shown.
        e.printStackTrace()
        true
    }

    // DriverLog is set up at most once, before the first status below is recorded.
    if (!DriverLog.isInitialized()) {
        DriverLog.initialize()
    }

    // ARRIVED is recorded for every request. A skipped one gets a second status that separates
    // nearby from distant origins.
    DriverLog.recordRideStatus(rideId, DriverLog.RideStatus.ARRIVED)
    Analytics.event("ride", mapOf("status" to "received"))
    when {
        // For example, a request that arrives during a taximeter ride with its origin inside the
        // radius records ARRIVEDNOTSHOWED. The same request with a far origin records
        // ARRIVED_DISTANT.
        skip -> DriverLog.recordRideStatus(rideId, if (isNearby) DriverLog.RideStatus.ARRIVEDNOTSHOWED else DriverLog.RideStatus.ARRIVED_DISTANT)
        else -> {
            Log.d("RideManager", "onNewRequest: ride $ride")
            // The request is shown only if the server still reports NewRequest. Otherwise no
            // further status is logged and the callback is not called.
            if (ride?.getStatus() is ParseRide.Status.NewRequest) {
                DriverLog.recordRideStatus(rideId, DriverLog.RideStatus.ARRIVEDSHOWED)
                // Inicia Nova Requisição
                RideManager.currentRequest = ride

                Analytics.event("ride", mapOf("status" to "received_displayed"))

                // Tells the callback whether a ride is already in progress.
                callback.onResult(RideManager.currentRide != null)
            }
        }
    }
    // Logs the decision with the resulting ride and request ids, whether or not the request was
    // shown.
    Log.d("RideManager", "onNewRequest: skip=$skip currentRide=${RideManager.currentRide?.getId()} currentRequest=${RideManager.currentRequest?.getId()} ")
}
