/*
 * Lets the driver pick 20, 50 or 100 credits and pay through the billing host. Only a paid
 * purchase leads to the cloud call. Every outcome shows as text on the screen.
 */
package com.quaderio.ui.driverpayment

import android.os.Bundle
import android.widget.RadioGroup
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.mobapps.driver.gocar.R
import com.parse.ParseCloud
import com.quaderio.billing.BillingHost
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Buying credits in the app: the billing host answers; a paid purchase is credited by the cloud
 * function buyCredits {amount}.
 */
class DriverPaymentActivity : AppCompatActivity() {

    /**
     * Cancelled in onDestroy, so a credit call finishing after the screen closes shows nothing.
     */
    private val scope = MainScope()

    override fun onDestroy() {
        super.onDestroy()
        scope.cancel()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_driver_payment)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        findViewById<TextView>(R.id.driverPaymentButton).setOnClickListener {
            // Any choice other than the 50 and 100 buttons, no choice included, buys 20.
            val amount = when (findViewById<RadioGroup>(R.id.driverPaymentAmounts).checkedRadioButtonId) {
                R.id.driverPaymentAmount50 -> 50.0
                R.id.driverPaymentAmount100 -> 100.0
                else -> 20.0
            }
            BillingHost.purchase(amount) { paid -> if (paid) credit(amount) else showResult(R.string.driver_payment_unpaid) }
        }
    }

    private fun credit(amount: Double) {
        scope.launch {
            val result = try {
                // Runs on the IO dispatcher. The returned value is not used; only success or an
                // exception matters.
                withContext(Dispatchers.IO) { ParseCloud.callFunction<Any>("buyCredits", hashMapOf("amount" to amount)) }
                R.string.driver_payment_paid
            } catch (e: Exception) {
                e.printStackTrace()
                R.string.driver_payment_error
            }
            // Back in the main scope, so the text view is set on the main thread.
            showResult(result)
        }
    }

    private fun showResult(messageId: Int) {
        findViewById<TextView>(R.id.driverPaymentResult).setText(messageId)
    }

    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }
}
