/*
 * Picks the view action for the current ride from its status and config flags, hands it to
 * runOnMainThread, and passes itself as parent so the action can reach the presenter.
 */
package com.quaderio.ui.taximeter

import com.quaderio.core.config.AppConfigHolder
import com.quaderio.core.RideManager
import com.quaderio.data.ParseRide
import com.quaderio.utils.runOnMainThread

class InitRideInfoCoroutine(
    val presenter: TaximeterPresenter
) {

    suspend operator fun invoke() {
        val ride = RideManager.currentRide()
        if (ride == null) {
            // No active ride: only the forced offline destiny needs the view
            if (AppConfigHolder.config().forceOfflineRideDestiny) {
                runOnMainThread(ForceOfflineAction(this))
            }
            return
        }

        // Flags are read once and passed into the action as plain Booleans.
        val config = AppConfigHolder.config()
        val simpleButton = config.simpleRideButton
        val searchAddress = config.driverSearchAddress

        if (ride.status is ParseRide.Status.Started) {
            runOnMainThread(StartedRideInfoAction(searchAddress, simpleButton, ride, this))
            return
        }

        // A status other than Started or ConfirmPriceLocal leaves the view unchanged;
        // updateLocalPrice runs only for ConfirmPriceLocal.
        if (ride.status is ParseRide.Status.ConfirmPriceLocal) {
            runOnMainThread(ConfirmedRideInfoAction(searchAddress, simpleButton, ride, this))
            presenter.updateLocalPrice()
        }
    }
}
