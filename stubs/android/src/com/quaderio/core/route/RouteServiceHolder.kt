// Stand-in for the routing server (driving distance and time between two points), which cannot be
// reached here.
package com.quaderio.core.route

import com.parse.ParseGeoPoint

/**
 * The distance is the straight line between the points (metres) and the duration that distance
 * at an average 30 km/h (seconds).
 */
object RouteServiceHolder {

    class TravelInfo(val distance: Double?, val duration: Double?)

    class RouteService {
        fun fetchRoute(from: ParseGeoPoint, to: ParseGeoPoint): TravelInfo? {
            val metres = from.distanceInKilometersTo(to) * 1000
            return TravelInfo(metres, metres / (30 / 3.6))
        }
    }

    private val service = RouteService()

    fun getService(): RouteService = service
}
