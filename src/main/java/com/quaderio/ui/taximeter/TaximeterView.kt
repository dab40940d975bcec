package com.quaderio.ui.taximeter

import com.google.android.gms.maps.model.LatLng
import com.quaderio.core.RideManager

/**
 * The taximeter screen. The actions and coroutines beside it call some members by other names:
 * those are joined to the fragment's members below.
 */
interface TaximeterView {
    fun showError(messageCode: Int, simpleButton: Boolean)
    fun showStartRideDialog(driverServices: List<String>, forceClientInfo: Boolean)
    fun onDialogDismissed()
    fun showDestinyError()
    fun showRideStarted(simpleButton: Boolean)
    fun showEstimatedPrice(address: String, price: String)
    fun showLoadRideError()
    fun setSwipeMode(simpleButton: Boolean)
    fun showManualPriceDialog()
    fun showRidePayment(ridePaymentInfo: RideManager.RideCallback)
    fun showDestinationInfo(address: String, price: String)
    fun openNavigation(destiny: LatLng)
    fun showDestinationRequired()

    fun setDestinationInfo(address: String, price: String) = showDestinationInfo(address, price)
    fun setSimpleRideButton(simpleButton: Boolean) = setSwipeMode(simpleButton)
    fun showOfflineRideDestiny() = showDestinationRequired()
    fun setNavigationDestiny(destiny: LatLng) = openNavigation(destiny)
    fun resetNavigation() = showLoadRideError()
    fun showAddressInformation(address: String, price: String) = showEstimatedPrice(address, price)
    fun selectRide(ridePaymentInfo: RideManager.RideCallback) = showRidePayment(ridePaymentInfo)
    fun stopRide() = onDialogDismissed()
    fun reload() = showManualPriceDialog()
}
