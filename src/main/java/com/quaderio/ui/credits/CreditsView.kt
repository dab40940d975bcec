/*
 * Implemented by the credits screen; a null recharge address stands for the in-app payment screen.
 */
package com.quaderio.ui.credits

import com.quaderio.core.Driver

interface CreditsView {
    fun showCreditsAmount(creditsAmount: Double)

    fun showCreditsUsageLog(creditsUsageLogList: List<Driver.CreditUsageEntry>)

    fun showNoCreditsUsageLog()

    fun showLoadCreditsError()

    fun setupRechargeButton(siteRechargeCreditsUrl: String?)
}
