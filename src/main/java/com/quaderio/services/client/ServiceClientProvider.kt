/*
 * Exposes one shared ServiceClient whose sync suspends while RideManager reloads the current ride.
 */
package com.quaderio.services.client

import com.quaderio.core.RideManager

/**
 * Hands out the client that keeps the app's copy of the current ride in step with the server.
 */
object ServiceClientProvider {

    /**
     * Created with the object and reused by every getClient caller.
     */
    private val client = ServiceClient()

    fun getClient(): ServiceClient = client

    class ServiceClient {
        /**
         * Reloads the current ride from the server, so a change made there (for example a cancel
         * by the passenger) is seen before the next save.
         */
        suspend fun sync() {
            RideManager.loadCurrentRide()
        }
    }
}
