package com.quaderio.ui.taximeter

/**
 * Asks the view to reload, packaged as a no-argument action.
 */
class ReloadAction(
    private val presenter: TaximeterPresenter
) : () -> Unit {
    override fun invoke() =
        presenter.view.reload()
}
