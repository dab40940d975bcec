/*
 * Shows the place's primary text as SetAddressInfoAction does, but with an empty price string.
 */
package com.quaderio.ui.taximeter

import com.quaderio.data.Place

class SetAddressInfoFallbackAction(
    private val presenter: TaximeterPresenter,
    private val place: Place
) : () -> Unit {

    override fun invoke() {
        presenter.view.showEstimatedPrice(
            place.primaryText,
            ""
        )
    }
}
