/*
 * Updates the taximeter view for a ride in ConfirmPriceLocal status, reaching the view through the
 * presenter of the InitRideInfoCoroutine that built it.
 */
package com.quaderio.ui.taximeter

import com.quaderio.data.ParseRide

import java.text.NumberFormat

class ConfirmedRideInfoAction(
    private val searchAddress: Boolean,
    private val simpleButton: Boolean,
    private val ride: ParseRide,
    private val parent: InitRideInfoCoroutine
) : () -> Unit {

    override fun invoke() {
        // Destination and price appear only when address search is on, with the price in
        // default-locale currency; the button style is set either way.
        if (searchAddress)
            parent.presenter.view.setDestinationInfo(
                ride.addressDestinationText,
                NumberFormat.getCurrencyInstance().format(ride.estimatedPriceOffline)
            )
        parent.presenter.view.setSimpleRideButton(simpleButton)
    }
}
