/*
 * Updates the taximeter view for a Started ride through the parent's presenter, taking the same
 * steps as ConfirmedRideInfoAction.
 */
package com.quaderio.ui.taximeter

import com.quaderio.data.ParseRide

import java.text.NumberFormat

class StartedRideInfoAction(
    private val searchAddress: Boolean,
    private val simpleButton: Boolean,
    private val ride: ParseRide,
    private val parent: InitRideInfoCoroutine
) : () -> Unit {

    override fun invoke() {
        // Destination and currency-formatted offline price appear only when address search is on;
        // the button style is set either way.
        if (searchAddress)
            parent.presenter.view.setDestinationInfo(
                ride.addressDestinationText,
                NumberFormat.getCurrencyInstance().format(ride.estimatedPriceOffline)
            )
        parent.presenter.view.setSimpleRideButton(simpleButton)
    }
}
