/*
 * Exposes one presenter's paymentMethods as a Kotlin mutable property reference, so reads and
 * writes through it go straight to that presenter's property.
 */
package com.quaderio.ui.paymentmethod

import kotlin.jvm.internal.MutablePropertyReference0
import kotlin.jvm.internal.Reflection
import kotlin.reflect.KDeclarationContainer
import org.json.JSONObject

internal class PaymentMethodsProperty(private val presenter: PaymentMethodPresenter) :
    MutablePropertyReference0(presenter) {
    override fun get(): Any? {
        return presenter.paymentMethods
    }

    override fun getOwner(): KDeclarationContainer? {
        return Reflection.getOrCreateKotlinClass(PaymentMethodPresenter::class.java)
    }

    override fun getSignature(): String? {
        return "getPaymentMethods()Lorg/json/JSONObject;"
    }

    override val name: String get() {
        return "paymentMethods"
    }

    /**
     * Any value that is not a JSONObject fails the cast and throws.
     */
    override fun set(value: Any?) {
        presenter.paymentMethods = (value as JSONObject)
    }
}
