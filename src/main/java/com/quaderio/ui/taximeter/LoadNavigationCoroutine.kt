/*
 * Refreshes ride state, then opens navigation to the ride's destiny; with no ride the view is left
 * alone, and any exception shows a load error instead.
 */
package com.quaderio.ui.taximeter

import com.quaderio.core.RideManager
import com.quaderio.utils.runOnMainThread

class LoadNavigationCoroutine(
    val presenter: TaximeterPresenter
) {

    suspend operator fun invoke() {
        try {
            val ride = RideManager.refresh().currentRide()
                ?: return
            runOnMainThread(NavigationDestinyAction(ride, this))
        } catch (ex: Exception) {
            runOnMainThread(NavigationResetAction(this))
            ex.printStackTrace()
        }
    }
}
