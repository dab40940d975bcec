/*
 * Shows which payment methods are enabled and lets the user change them. Loading and saving go
 * through PaymentMethodPresenter, which reports back through the PaymentMethodView methods this
 * class implements. onCreate inflates the layout, wires the save button and starts the load, and
 * showPaymentMethods then fills the five checkboxes. Saving swaps the button text for a spinner,
 * which showSaveSuccess and showErrorMessage both swap back.
 */
package com.quaderio.ui.paymentmethod

import android.os.Bundle
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.mobapps.driver.gocar.R
import com.quaderio.utils.collapseWidth
import com.quaderio.utils.fadeIn
import com.quaderio.utils.gone
import kotlinx.android.synthetic.main.activity_payment_methods.*

class PaymentMethodActivity : AppCompatActivity(), PaymentMethodView {

    companion object {
        private const val TAG = "PaymentMethodFragment"
    }

    // Built during construction with this activity as its view, but the views it updates exist
    // only after setContentView in onCreate.
    private val presenter = PaymentMethodPresenter(this)

    private fun setupViews() {
        supportActionBar?.let {
            it.setDisplayShowHomeEnabled(true)
            it.setDisplayHomeAsUpEnabled(true)
        }

        paymentMethodOptionSaveBt.setOnClickListener { onSaveClick() }
    }

    private fun onSaveClick() {
        // If a save ends in neither showSaveSuccess nor showErrorMessage, the spinner stays in
        // place of the label.
        paymentMethodOptionsLoading.fadeIn()
        savePaymentMethodsText.collapseWidth()

        val payInApp = payInAppCheckbox.isChecked
        val money = moneyCheckbox.isChecked
        val debitMachine = debitMachineCheckbox.isChecked
        val creditMachine = creditMachineCheckbox.isChecked
        val voucher = voucherCheckbox.isChecked

        // All five arguments are Booleans, so a change in their order would still compile while
        // saving the wrong flags.
        presenter.savePaymentMethods(payInApp, money, debitMachine, creditMachine, voucher)
    }

    override fun showSaveSuccess() {
        paymentMethodOptionsLoading.collapseWidth()
        savePaymentMethodsText.fadeIn()
        Toast.makeText(this, getString(R.string.payment_methods_fragment_voucher_save_success), Toast.LENGTH_LONG).show()
    }

    // Nothing here makes a container visible again, so a hidden option stays hidden while this
    // activity lives.
    override fun hideDisabledOptions(payInApp: Boolean, money: Boolean, debitMachine: Boolean, creditMachine: Boolean, voucher: Boolean) {
        if (!payInApp) {
            payInAppOptionContainer.gone()
        }

        if (!money) {
            moneyOptionContainer.gone()
        }

        if (!debitMachine) {
            debitMachineOptionContainer.gone()
        }

        if (!creditMachine) {
            creditMachineOptionContainer.gone()
        }

        if (!voucher) {
            voucherOptionContainer.gone()
        }
    }

    override fun showLoadError() {
        Toast.makeText(this, getString(R.string.payment_methods_fragment_load_payment_methods), Toast.LENGTH_LONG).show()
    }

    override fun showErrorMessage(messageId: Int) {
        paymentMethodOptionsLoading.collapseWidth()
        savePaymentMethodsText.fadeIn()
        Toast.makeText(this, getString(messageId), Toast.LENGTH_LONG).show()
    }

    override fun showPaymentMethods(
        payInApp: Boolean,
        money: Boolean,
        debitMachine: Boolean,
        creditMachine: Boolean,
        voucher: Boolean
    ) {
        payInAppCheckbox.isChecked = payInApp
        moneyCheckbox.isChecked = money
        debitMachineCheckbox.isChecked = debitMachine
        creditMachineCheckbox.isChecked = creditMachine
        voucherCheckbox.isChecked = voucher

        // Replaces the initial loading indicator with the save button and the options.
        paymentMethodLoading.collapseWidth()
        paymentMethodOptionSaveBt.fadeIn()
        paymentMethodOptionsContainer.fadeIn()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Must come before setupViews, because the synthetic view properties find their views in
        // this layout.
        setContentView(R.layout.activity_payment_methods)

        setupViews()

        presenter.loadPaymentMethods()
    }

    // The up arrow acts like back and closes this screen; returning true marks the event as
    // handled.
    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }
}
