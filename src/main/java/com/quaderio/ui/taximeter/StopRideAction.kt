/*
 * Packages the view's stopRide call as a no-argument action.
 */
package com.quaderio.ui.taximeter

class StopRideAction(
    private val presenter: TaximeterPresenter
) : () -> Unit {

    override fun invoke() =
        presenter.view.stopRide()
}
