package com.quaderio.ui.taximeter

import com.quaderio.core.RideManager

/**
 * Adapts the ride payment dialog to a no-argument callback so it can be handed to code that runs
 * plain actions.
 */
class SelectRideAction(
    private val presenter: TaximeterPresenter,
    private val callback: RideManager.RideCallback
) : () -> Unit {
    override fun invoke() = presenter.view.showRidePayment(callback)
}
