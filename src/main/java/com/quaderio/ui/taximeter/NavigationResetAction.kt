/*
 * Shows the ride load error when LoadNavigationCoroutine fails.
 */
package com.quaderio.ui.taximeter

class NavigationResetAction(
    private val parent: LoadNavigationCoroutine
) : () -> Unit {

    override fun invoke() {
        parent.presenter.view.showLoadRideError()
    }
}
