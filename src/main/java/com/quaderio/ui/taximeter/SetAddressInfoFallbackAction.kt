package com.quaderio.ui.taximeter

import com.quaderio.data.Place

import kotlin.coroutines.Continuation

class SetAddressInfoFallbackAction(
    private val presenter: TaximeterPresenter,
    private val other: TaximeterPresenter,
    private val completion: Continuation<*>,
    private val place: Place
) : () -> Unit {

    /**
     * Shows the place with an empty price when no ride estimate is used.
     */
    override fun invoke() {
        presenter.view.showAddressInformation(
            place.primaryText,
            ""
        )
    }
}
