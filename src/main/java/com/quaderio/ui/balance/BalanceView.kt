/*
 * Implemented by the balance screen; called once per start, on the main thread.
 */
package com.quaderio.ui.balance

interface BalanceView {
    fun setupPages(isPayInAppEnabled: Boolean)
}
