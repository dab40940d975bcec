/*
 * Shows the place's primary text with the ride's offline estimate in default-locale currency
 * format; for example, 12.5 becomes $12.50 under a US locale.
 */
package com.quaderio.ui.taximeter

import com.quaderio.data.ParseRide
import com.quaderio.data.Place

import java.text.NumberFormat

class SetAddressInfoAction(
    private val ride: ParseRide,
    private val presenter: TaximeterPresenter,
    private val place: Place
) : () -> Unit {

    override fun invoke() {
        presenter.view.showEstimatedPrice(
            place.primaryText,
            NumberFormat.getCurrencyInstance().format(ride.estimatedPriceOffline)
        )
    }
}
