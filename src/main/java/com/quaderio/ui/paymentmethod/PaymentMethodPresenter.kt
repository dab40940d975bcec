/*
 * Loads and saves which payment methods the driver accepts. loadPaymentMethods fetches the
 * driver's Parse object and the enabled method rows on the IO dispatcher, then tells the view
 * which options to hide and which are ticked. savePaymentMethods writes a fresh object holding all
 * five flags. The paymentMethods field holds the last loaded or saved object and is shared by both
 * calls.
 */
package com.quaderio.ui.paymentmethod

import com.mobapps.driver.gocar.R
import com.parse.ParseObject
import com.parse.ParseQuery
import com.quaderio.core.Driver
import com.quaderio.core.base.BasePresenter
import com.quaderio.data.ParseRide.RidePaymentMethod
import com.quaderio.utils.runOnMainThread
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Enabled methods: the `MetodoPagamento` rows with `ativo` true. Accepted methods: the Taxista's
 * `metodos_pagamento` Object {payInApp, money, debitMachine, creditMachine, voucher: Boolean}.
 */
class PaymentMethodPresenter(private val view: PaymentMethodView) : BasePresenter() {

    /**
     * Replaced whole and never merged. A load writes it inside the IO context, and a save writes
     * it only after the save succeeds.
     */
    var paymentMethods: JSONObject = JSONObject()

    fun loadPaymentMethods() {
        launch {
            try {
                val enabled = withContext(Dispatchers.IO) {
                    // A driver without the field gets an empty object, so every optBoolean below
                    // reads false.
                    paymentMethods = Driver.getParseObject().fetch<ParseObject>().getJSONObject("metodos_pagamento") ?: JSONObject()
                    // Only the objectIds are kept, and these are matched against the ids of the
                    // RidePaymentMethod types.
                    ParseQuery.getQuery<ParseObject>("MetodoPagamento").whereEqualTo("ativo", true).find().map { it.objectId }
                }
                runOnMainThread {
                    // Each flag is true when that method's row is enabled, and any method missing
                    // from the enabled rows is passed false.
                    view.hideDisabledOptions(RidePaymentMethod.PayInApp().objectId in enabled, RidePaymentMethod.Money().objectId in enabled,
                            RidePaymentMethod.DebitMachine().objectId in enabled, RidePaymentMethod.CreditMachine().objectId in enabled,
                            RidePaymentMethod.Voucher().objectId in enabled)
                    // optBoolean gives false for an absent or non-boolean key, e.g. {"money":
                    // true} ticks only money.
                    view.showPaymentMethods(paymentMethods.optBoolean("payInApp"), paymentMethods.optBoolean("money"),
                            paymentMethods.optBoolean("debitMachine"), paymentMethods.optBoolean("creditMachine"),
                            paymentMethods.optBoolean("voucher"))
                }
            } catch (e: Exception) {
                e.printStackTrace()
                runOnMainThread { view.showLoadError() }
            }
        }
    }

    fun savePaymentMethods(payInApp: Boolean, money: Boolean, debitMachine: Boolean, creditMachine: Boolean, voucher: Boolean) {
        // All five keys are always written, so a save replaces any other key the stored object
        // had.
        val methods = JSONObject().put("payInApp", payInApp).put("money", money).put("debitMachine", debitMachine)
                .put("creditMachine", creditMachine).put("voucher", voucher)
        launch {
            try {
                // The field is put on the driver object and then saved; paymentMethods changes
                // only after save returns.
                withContext(Dispatchers.IO) { Driver.getParseObject().apply { put("metodos_pagamento", methods) }.save() }
                paymentMethods = methods
                runOnMainThread { view.showSaveSuccess() }
            } catch (e: Exception) {
                e.printStackTrace()
                // On failure, paymentMethods keeps its previous value.
                runOnMainThread { view.showErrorMessage(R.string.payment_methods_fragment_save_error) }
            }
        }
    }
}
