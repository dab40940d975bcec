/*
 * Rebuilds RideManager's currentRequest and currentRide after a restart. It starts from the ride
 * ids kept in preferences and on the device, and reloads each one from the server by id. A request
 * survives only while new, or accepted by this driver. A ride survives only while in progress.
 * Whatever is dropped is also removed from preferences, and whatever is kept is saved again with
 * its current status. When no ride is left, the location timeout is removed on the main thread.
 */
package com.quaderio.core

import android.util.Log
import com.quaderio.data.ParseRide
import com.quaderio.data.get
import com.quaderio.data.getLastRaceId
import com.quaderio.utils.runOnMain
import kotlinx.coroutines.CoroutineScope

/**
 * Inicializa copos opcionais de [RideManager].
 */
internal suspend fun CoroutineScope.initializeRideState() {
    // Holds the ride found in progress. It stays null when neither the reloaded ride nor the
    // stored taximeter ride is in progress.
    var currentRide: ParseRide? = null

    Log.d("RideManager", "initialize: ")
    // The stored request is only a pointer; it is reloaded from the server by id so the status
    // checked below is current.
    if (RideManager.currentRequest == null) {
        val currentLocalRequest = ParseRide.getLocal("currentRequest")
        if (currentLocalRequest != null) {
            Log.d("RideManager", "initialize: currentLocalRequest=$currentLocalRequest")
            RideManager.currentRequest = ParseRide.get(currentLocalRequest.getId())
        }
    }

    // Inicializa (Corridas | Viagem)
    RideManager.currentRequest?.let { request ->
        when (request.getStatus()) {
            is ParseRide.Status.NewRequest, is ParseRide.Status.Accepted -> {
                // An accepted request survives only if this driver holds it; one accepted by
                // another driver is dropped from memory and preferences. A new request is always
                // persisted again.
                when (request.getStatus()) {
                    is ParseRide.Status.Accepted -> {
                        // Example: a stored request reloads as Accepted. When its driver's
                        // objectId equals this driver's id, the request is saved again; otherwise
                        // it is cleared from memory and preferences.
                        if (request.getDriver()?.objectId == Driver.getId()) {
                            RideManager.persistRide("currentRequest", request.getId(), request.getStatus().objectId)
                        } else {
                            RideManager.currentRequest = null
                            AppPreferences.getInstance().remove("currentRequest")
                        }
                    }
                    else -> RideManager.persistRide("currentRequest", request.getId(), request.getStatus().objectId)
                }
            }
            else -> {
                // Any status other than NewRequest or Accepted ends the request.
                RideManager.currentRequest = null
                AppPreferences.getInstance().remove("currentRequest")
            }
        }
    }

    // Recovery order: stored "currentRide", else the last race id, then the stored taximeter ride.
    // Each is kept only while in progress.
    if (RideManager.currentRide == null) {
        Log.d("RideManager", "initialize:  currentRide is null")
        val currentLocalRide = ParseRide.getLocal("currentRide")
        if (currentLocalRide != null) {
            Log.d("RideManager", "initialize: currentLocalRide=$currentLocalRide  lastStatus:${currentLocalRide.getStatus()}")
            RideManager.currentRide = ParseRide.get(currentLocalRide.getId())
        } else {
            // The last race id is tried only when no ride was stored under currentRide.
            ParseRide.getLastRaceId()?.let { raceId ->
                RideManager.currentRide = ParseRide.get(raceId)
            }
        }

        RideManager.currentRide?.let { ride ->
            Log.d("RideManager", "initialize: isInProgress:${ride.isInProgress()} currentRide=${RideManager.currentRide}")
            // A ride that is no longer in progress is removed from preferences and from the
            // device, under the key for its own type, taximeter or not.
            when {
                ride.isInProgress() -> currentRide = ride
                else -> AppPreferences.getInstance().remove(if (ride.isTaximeter()) "currentTaximeterRide" else "currentRide").also {
                    ride.removeLocal(if (ride.isTaximeter()) "currentTaximeterRide" else "currentRide")
                }
            }
        }

        // Also reached when a ride was reloaded but had ended, so an ended ride gives way to a
        // stored taximeter ride.
        if (currentRide == null) {
            Log.d("RideManager", "initialize: try recovery taximeter")
            ParseRide.getLocal("currentTaximeterRide")?.let { ride ->
                Log.d("RideManager", "initialize: [CURRENT_TAXIMETER] isInProgress:${ride.isInProgress()} currentRide=${RideManager.currentRide}")
                when {
                    ride.isInProgress() -> currentRide = ride
                    else -> AppPreferences.getInstance().remove(if (ride.isTaximeter()) "currentTaximeterRide" else "currentRide").also {
                        ride.removeLocal(if (ride.isTaximeter()) "currentTaximeterRide" else "currentRide")
                    }
                }
            }
        }

        // Replaces the reloaded ride with the in-progress one, or with null when none was found.
        RideManager.currentRide = currentRide
    }

    // With no ride the location timeout is removed on the main thread; otherwise the ride is
    // persisted again under its type's key.
    if (RideManager.currentRide == null) {
        runOnMain {
            RideManager.removeLocationTimeout()
        }
    } else {
        // Saving again with the reloaded status keeps the preferences in step with the server
        // after the restart.
        RideManager.currentRide?.let { ride ->
            RideManager.persistRide(if (ride.isTaximeter()) "currentTaximeterRide" else "currentRide", ride.getId(), ride.getStatus().objectId)
        }
    }

    Log.d("RideManager", "initialize: currentRide=${RideManager.currentRide} currentRequest=${RideManager.currentRequest}")
}
