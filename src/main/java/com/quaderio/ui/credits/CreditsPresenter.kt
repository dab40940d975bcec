/*
 * Loads the credit balance and usage log for the credits screen, and decides what the recharge
 * button opens.
 */
package com.quaderio.ui.credits

import com.parse.ParseObject
import com.quaderio.core.Driver
import com.quaderio.core.base.BasePresenter
import com.quaderio.utils.runOnMainThread
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The amount is the Taxista's `creditos`; the log is the driver's `LogCreditos` rows.
 */
class CreditsPresenter(private val view: CreditsView) : BasePresenter() {

    /**
     * An empty site address opens the in-app payment screen instead.
     */
    fun setupRechargeButton(siteUrl: String) {
        view.setupRechargeButton(siteUrl.takeIf { it.isNotEmpty() })
    }

    fun refresh() {
        launch {
            try {
                // Refetched first, so the amount is the server's current one, not a cached value.
                val amount = withContext(Dispatchers.IO) { Driver.getParseObject().fetch<ParseObject>(); Driver.credits }
                runOnMainThread { view.showCreditsAmount(amount) }
                val log = Driver.getCreditsUsageLog()
                // The amount is already on screen here; if the log fails, the error shows
                // alongside it.
                runOnMainThread { if (log.isEmpty()) view.showNoCreditsUsageLog() else view.showCreditsUsageLog(log) }
            } catch (e: Exception) {
                e.printStackTrace()
                runOnMainThread { view.showLoadCreditsError() }
            }
        }
    }
}
