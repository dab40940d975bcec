/*
 * Runs the incoming ride request screen: it loads the ride manager's current request into the view
 * and carries out the driver's accept or reject choice. Each action runs as a coroutine in the
 * presenter's scope, awaits the ride manager instance, and sends every view update through
 * runOnMainThread. Two flags keep the actions apart: a reject is ignored while an accept is
 * saving, and an accept reports a canceled ride while a reject is running.
 */
package com.quaderio.ui.request

import android.location.Geocoder
import android.util.Log
import com.quaderio.core.config.AppConfigHolder
import com.quaderio.core.DriverLog
import com.quaderio.core.LocationService
import com.quaderio.core.RideManager
import com.quaderio.core.base.BasePresenter
import com.quaderio.core.route.RouteServiceHolder
import com.quaderio.data.ParseRide
import com.quaderio.utils.Analytics
import com.quaderio.utils.parseGeoPointToLatLng
import com.quaderio.utils.runOnMainThread
import com.parse.ParseGeoPoint
import kotlinx.coroutines.launch

class RideRequestPresenter (val view: RideRequestView) : BasePresenter(){

    /**
     * True from before the accept coroutine starts until it ends; while it is true, rejectRide
     * returns without doing anything.
     */
    private var rideAcceptProcessing = false
    /**
     * True while a reject runs; acceptRide then shows ERROR_RIDE_CANCELED instead of saving.
     */
    private var rejectProcessing = false

    companion object {
        private const val TAG = "RideRequestPresenter"
        /**
         * Shown in place of an address when reverse geocoding throws or finds nothing.
         */
        const val ADDRESS_INVALID = "Endereço indefinido"
    }

    fun acceptRide() {
        Log.d(TAG, "acceptRide: rejectProcessing:${rejectProcessing} ")

        if (rejectProcessing)
            view.showSaveError(ParseRide.SaveResult.ERROR_RIDE_CANCELED)
        else {

            // Set before launch, so a reject tapped right after sees it even if the coroutine has
            // not started yet.
            rideAcceptProcessing = true
            launch {
                try {
                    // Only SUCCESS shows the accepted state; any other result goes to
                    // showSaveError unchanged.
                    val result = RideManager.awaitInstance().saveAccept()
                    runOnMainThread {
                        if (result == ParseRide.SaveResult.SUCCESS)
                            view.showAccepted()
                        else
                            view.showSaveError(result)
                    }
                } catch (e: Exception) {
                    Log.d(TAG, "acceptRide Exception")
                    e.printStackTrace()
                    // Any thrown exception becomes the generic ERROR result.
                    runOnMainThread {
                        view.showSaveError(ParseRide.SaveResult.ERROR)
                    }
                }
                Log.d(TAG, "acceptRide processing is Finish ")

                // Reached on success and failure alike, because the catch does not rethrow.
                rideAcceptProcessing = false
            }
        }
    }

    fun rejectRide() {
        Log.d(TAG, "rejectRide: rideAcceptProcessing:${rideAcceptProcessing} ")
        // The tap is dropped with no feedback to the view and no analytics event.
        if (rideAcceptProcessing) return
        rejectProcessing = true
        launch {
            try {
                val rideManager = RideManager.awaitInstance()
                Log.d(TAG, "rejectRide currentRequest is null:${rideManager.currentRequest == null}")
                val ride = rideManager.currentRequest
                // The status is recorded only when a request exists, but rejectCurrentRequest is
                // called either way.
                if (ride != null) {
                    DriverLog.recordRideStatus(ride.id,DriverLog.RideStatus.REJECTED)
                }
                rideManager.rejectCurrentRequest()
                runOnMainThread{
                    view.onRequestRejected()
                }
            } catch (e: Exception) {
                Log.d(TAG, "rejectRide Exception ")
                // On failure the view still gets onRequestRejected, so the screen closes as it
                // does on success.
                runOnMainThread {
                    view.onRequestRejected()
                }
                e.printStackTrace()
            }
            Log.d(TAG, "rejectRide processing is Finish")
            rejectProcessing = false
        }

        // Logged as soon as the reject starts, before its outcome is known.
        Analytics.logEvent("ride_request", mapOf("status" to "rejected"))
    }

    fun setupRideRequest(geoCoder: Geocoder) {
        Log.d(TAG, "setupRideRequest: ")
        launch {
            try {
                val rideManager = RideManager.awaitInstance()

                // Any pending form makes the view reset its form before the request is shown.
                if (rideManager.pendingForm != null) {
                    runOnMainThread {
                        view.resetForm()
                    }
                }

                // With no current request, setup stops here and no alert or details are shown.
                val ride = rideManager.currentRequest ?: return@launch

                val appConfig = AppConfigHolder.config()

                runOnMainThread {
                    // The alert starts before geocoding and route lookup, so their delay does not
                    // hold it back.
                    view.startAlert(appConfig.timeAccept)
                }

                // Resolve missing address texts from their coordinates
                if (ride.addressOriginText == "null" || ride.addressOriginText.isEmpty()) {
                    // The literal text "null" counts as missing, just like an empty string. A
                    // geocoder failure or an empty result list gives the undefined address.
                    try {
                        // At most one result is asked for; an empty list makes the index below
                        // throw, which leads to ADDRESS_INVALID. For example, a missing
                        // thoroughfare with subLocality "Centro" gives ", Centro".
                        val geoList = geoCoder.getFromLocation(ride.addressOriginPoint.latitude, ride.addressOriginPoint.longitude, 1)
                        val thoroughfare = geoList[0].thoroughfare ?: ""
                        val subLocality = geoList[0].subLocality ?: ""
                        ride.addressOriginText = "$thoroughfare, $subLocality"
                    } catch (e: Exception) {
                        e.printStackTrace()
                        ride.addressOriginText = ADDRESS_INVALID
                    }
                }

                if (ride.addressDestinationText == "null" || ride.addressDestinationText.isEmpty()) {
                    try {
                        val destinationPoint = ride.destinationPoint
                        // With no destination point the destination text is left as it was.
                        if (destinationPoint != null) {
                            val geoDestinoList  = geoCoder.getFromLocation(
                                    destinationPoint.latitude,
                                    destinationPoint.longitude,
                                    1)

                            val thoroughfare  = geoDestinoList [0].thoroughfare ?: ""
                            val subLocality = geoDestinoList [0].subLocality ?: ""
                            ride.addressDestinationText = "$thoroughfare, $subLocality"
                        }
                    } catch (e: Exception) {
                        ride.addressDestinationText = ADDRESS_INVALID
                    }
                }

                runOnMainThread {
                    view.setOrigin(ride.addressOriginPoint.parseGeoPointToLatLng(),
                            ride.addressOriginText)

                    val serviceName = ride.serviceName
                    if (serviceName != null) {
                        view.setService(serviceName)
                    }
                }

                // The config is read again here, so these display choices use its current values.
                val displayConfig = AppConfigHolder.config()

                runOnMainThread {
                    if (!displayConfig.isEsconderMetodoPagamento) {
                        view.setPaymentMethod(ride.paymentMethodText)
                    }

                    if (displayConfig.isExibirPrecoAntes) {
                        view.setEstimatedValue(ride.estimatedPrice)
                    }

                    if (ride.dynamicPrice != null) {
                        view.setDynamicValue(ride.dynamicPrice?.toString())
                    }

                    if (displayConfig.isExibirDestinoAntes && ride.addressDestinationText.isNotBlank()) {
                        view.setDestination(ride.addressDestinationText)
                    }

                    // The reject button appears when the config allows it or when the ride manager
                    // reports the request as pending.
                    if (displayConfig.isExibirCancelarNovaCorrida || rideManager.isRequestPending()) {
                        view.showRejectButton()
                    }

                    if (displayConfig.showPromotionalCodeOnRequest && ride.promotionalCode != null) {
                        view.showPromotionalCode()
                    }
                }

                // Fetch distance and duration to the pickup point when not known yet
                if (rideManager.distance == null || rideManager.distance == 0.0) {
                    val lastLocation = LocationService.lastLocation()
                    // Without a last known location no lookup happens, and the view is shown
                    // whatever distance and duration are already stored.
                    if (lastLocation != null) {
                        val driverLocation = lastLocation.let {
                            ParseGeoPoint(it.latitude, it.longitude)
                        }
                        val travelInfo = RouteServiceHolder.getService().fetchRoute(driverLocation,ride.addressOriginPoint)
                        // A null route result stores null for both distance and duration.
                        rideManager.distance = travelInfo?.distance
                        rideManager.duration = travelInfo?.duration
                    }
                }

                runOnMainThread {
                    view.showDistanceDuration(rideManager.distance, rideManager.duration)
                }
            } catch (e: Exception) {

                // Any other failure during setup cancels the request screen.
                runOnMainThread {
                    // Any failure in setup, including the route lookup, closes the screen as
                    // cancelled.
                    view.onCancelled()
                }
                e.printStackTrace()
            }
        }
    }
}
