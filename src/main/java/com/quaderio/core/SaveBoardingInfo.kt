/*
 * Saves the current ride with boarding metrics, then resets it and returns the result of
 * finishCancellation.
 */
package com.quaderio.core

import com.google.android.gms.maps.model.LatLng

internal suspend fun saveBoardingInfo(points: List<LatLng>): Boolean {
    currentRide()?.let { ride ->
        if (points.isNotEmpty()) {
            // An empty point list leaves earlier boarding values untouched.
            ride.boardindDistance = boardingDistance(points)
            ride.boardingDuration = duration(points)
        }
        ride.save()
    }
    resetCurrentRide()
    return finishCancellation()
}
