package com.quaderio.ui.taximeter

/**
 * Asks the view for the manual price dialog, packaged as a no-argument action.
 */
class ReloadAction(
    private val presenter: TaximeterPresenter
) : () -> Unit {
    override fun invoke() =
        presenter.view.showManualPriceDialog()
}
