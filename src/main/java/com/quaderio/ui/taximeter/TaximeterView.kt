/*
 * Implemented by the taximeter screen; TaximeterPresenter calls these inside runOnMainThread
 * blocks. Error and ride-state calls carry the simpleButton flag from the app config, so the ride
 * button can be redrawn in the matching style.
 */
package com.quaderio.ui.taximeter

import com.google.android.gms.maps.model.LatLng
import com.quaderio.core.RideManager

interface TaximeterView {
    fun showError(messageCode: Int, simpleButton: Boolean)
    fun showStartRideDialog(driverServices: List<String>, forceClientInfo: Boolean)
    fun stopRide()
    fun showDestinyError()
    fun showRideStarted(simpleButton: Boolean)
    fun showEstimatedPrice(address: String, price: String)
    fun showLoadRideError()
    fun setSimpleRideButton(simpleButton: Boolean)
    fun showManualPriceDialog()
    fun showRidePayment(ridePaymentInfo: RideManager.RideCallback)
    fun setDestinationInfo(address: String, price: String)
    fun openNavigation(destiny: LatLng)
    fun showDestinationRequired()
}
