/*
 * Callbacks for the payment-method screen. The presenter first reports which of the five options
 * are enabled, then which ones the driver accepts, and it reports load and save outcomes
 * separately.
 */
package com.quaderio.ui.paymentmethod

interface PaymentMethodView {
    fun showPaymentMethods(payInApp: Boolean, money: Boolean, debitMachine: Boolean, creditMachine: Boolean, voucher: Boolean)

    /**
     * Each flag is true when that method is enabled, so a false flag means the option is hidden.
     */
    fun hideDisabledOptions(payInApp: Boolean, money: Boolean, debitMachine: Boolean, creditMachine: Boolean, voucher: Boolean)

    fun showLoadError()

    fun showSaveSuccess()

    fun showErrorMessage(messageId: Int)
}
