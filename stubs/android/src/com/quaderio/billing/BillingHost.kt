// Stand-in for the in-app payment (billing) host used to buy credits.
//
// NOT a real payment library: there is no billing host on this machine, so every purchase
// answers unpaid. Only a test's own call (setPaidForTest) may make it answer paid; no app code
// calls it.
package com.quaderio.billing

object BillingHost {

    private var paid = false

    /**
     * Answers the purchase of [amount] (in reais): false (unpaid) unless a test said otherwise.
     */
    fun purchase(amount: Double, onResult: (paid: Boolean) -> Unit) {
        onResult(paid)
    }

    fun setPaidForTest(paid: Boolean) {
        this.paid = paid
    }
}
