/*
 * Display contract for one ride request. Origin, destination, service, payment and value details
 * are pushed one field at a time, and each outcome (accepted, rejected, cancelled or a save error)
 * arrives through its own call.
 */
package com.quaderio.ui.request

import com.google.android.gms.maps.model.LatLng
import com.quaderio.data.ParseRide

/**
 * Implementations receive every display update for one ride request through these calls.
 */
interface RideRequestView {
    /**
     * The coordinates and the readable address arrive together in one call.
     */
    fun setOrigin(origin: LatLng, addressText: String)
    fun setDestination(destination: String)
    fun setService(service: String)
    fun setPaymentMethod(method: String)
    /**
     * A null value means no estimate is available, so implementations must handle it.
     */
    fun setEstimatedValue(estimatedValue: String?)
    /**
     * Nullable in the same way as the estimated value.
     */
    fun setDynamicValue(dynamicValue: String?)
    fun startAlert(timeAccept: Int)
    fun resetForm()
    fun showAccepted()
    /**
     * Either value may be null, and the two may arrive separately.
     */
    fun showDistanceDuration(distance: Double?, duration: Double?)
    fun showRejectButton()
    /**
     * The failure is passed as a ParseRide.SaveResult value.
     */
    fun showSaveError(errorCode: ParseRide.SaveResult)
    fun showPromotionalCode()
    fun onRequestRejected()
    fun onCancelled()
}
