/*
 * Opens navigation toward the ride's estimated destiny, or toward coordinates 0.0, 0.0 when the
 * ride has none.
 */
package com.quaderio.ui.taximeter

import com.google.android.gms.maps.model.LatLng
import com.quaderio.data.ParseRide

class NavigationDestinyAction(
    private val ride: ParseRide,
    private val parent: LoadNavigationCoroutine
) : () -> Unit {

    override fun invoke() {
        parent.presenter.view.openNavigation(
            ride.estimatedDestiny ?: LatLng(0.0, 0.0)
        )
    }
}
