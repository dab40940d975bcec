/*
 * Wraps presenter.setAddressInformation for one place as a suspend callable object.
 */
package com.quaderio.ui.taximeter

import com.quaderio.data.Place

class SetAddressCoroutine(
    private val presenter: TaximeterPresenter,
    private val place: Place
) {

    suspend operator fun invoke() {
        presenter.setAddressInformation(place)
    }
}
