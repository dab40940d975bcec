/*
 * Reads the remote config once per start and tells the balance screen whether to add its
 * pay-in-app page.
 */
package com.quaderio.ui.balance

import com.quaderio.core.base.BasePresenter
import com.quaderio.core.config.AppConfigHolder
import com.quaderio.utils.runOnMainThread
import kotlinx.coroutines.launch

class BalancePresenter(private val view: BalanceView) : BasePresenter() {

    /**
     * The pages: history and balance history, plus the bank account page with pay-in-app.
     */
    fun start() {
        launch {
            // Any failure reading the config counts as pay-in-app off, so the pages are set up
            // either way.
            val isPayInAppEnabled = try {
                AppConfigHolder.config().isPayInAppEnabled
            } catch (e: Exception) {
                e.printStackTrace()
                false
            }
            runOnMainThread { view.setupPages(isPayInAppEnabled) }
        }
    }
}
