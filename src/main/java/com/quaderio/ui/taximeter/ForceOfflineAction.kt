/*
 * Clears the destination text and price, then asks the view to require a destination.
 */
package com.quaderio.ui.taximeter

class ForceOfflineAction(
    private val parent: InitRideInfoCoroutine
) : () -> Unit {

    override fun invoke() {
        parent.presenter.view.setDestinationInfo("", "")
        parent.presenter.view.showDestinationRequired()
    }
}
