package com.quaderio.ui.rideinprogress

import com.google.android.gms.maps.model.LatLng

interface RideInProgressView {
    fun showErrorDialog(errorId: Int, simpleButton: Boolean)
    fun showConfirmArrivalDialog()
    fun showPackageDelivered()
    fun showRateClientForm()
    fun showPaymentInfo(rideValue: Double, discount: Double, taxes: Double, durationValue: Double?, finalValue: Double, paymentMethod: String?)
    fun openEndingRideScreen()
    fun showRideStartedScreen(destination: LatLng?, destinationAddress: String?, destinationComplement: String, isDelivery: Boolean)
    fun showDriverWaitingScreen()
    fun showOrderPopup(orderId: String, orderClientName: String, orderClientPhoneNumber: String, orderDescription: String)
    fun finishRide()
    fun configureSwipeButton(simpleButton: Boolean)
    fun showManualPriceForm()
    fun showPromotionalMessages(hasPromotionalCode: Boolean, promotionalCode: String?, clientCompany: Boolean)
    fun showStartScheduledRideMessage()
    fun showRideInfoScreen(
        origin: LatLng,
        originAddress: String,
        originAddressComplement: String,
        originAddressNumber: String,
        clientName: String,
        imageUri: String?,
        contactPhone: String?,
        paymentMethod: String,
        ridesCount: Int,
        rating: Double,
        isOrder: Boolean,
        reference: String
    )
    fun resetLoadingState()
}
