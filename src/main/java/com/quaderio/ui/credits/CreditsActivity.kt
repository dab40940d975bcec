/*
 * Shows the driver's credit balance, a recharge button and a log of past credit usage, acting as
 * the view that a CreditsPresenter drives through the CreditsView callbacks. The activity sets up
 * the recharge button once in onCreate and asks the presenter to refresh on every resume. Log
 * entries are turned into rows made only of display strings before they reach the adapter. The
 * loading indicator fades out once either the log or its empty state is shown.
 */
package com.quaderio.ui.credits

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.ViewModel
import androidx.recyclerview.widget.LinearLayoutManager
import com.mobapps.driver.gocar.R
import com.quaderio.core.config.AppConfigHolder
import com.quaderio.core.Driver
import com.quaderio.ui.adapters.CreditsUsageLogAdapter
import com.quaderio.ui.driverpayment.DriverPaymentActivity
import com.quaderio.utils.fadeIn
import com.quaderio.utils.fadeOut
import kotlinx.android.synthetic.main.activity_credits.*
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Locale

class CreditsActivity : AppCompatActivity(), CreditsView {

    /**
     * Built during construction, before setContentView, so the views it drives only exist after
     * onCreate has run.
     */
    private val presenter = CreditsPresenter(this)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_credits)

        setupToolbar()
    }

    override fun onResume() {
        super.onResume()

        // Runs on every resume, so the data reloads after the user returns from the browser or the
        // payment screen.
        presenter.refresh()
    }

    override fun onSupportNavigateUp(): Boolean {
        // The Up arrow acts like Back and does not start a parent activity.
        onBackPressed()

        return true
    }

    private fun setupToolbar() {
        supportActionBar?.apply {
            setDisplayShowHomeEnabled(true)
            setDisplayHomeAsUpEnabled(true)
        }

        // Passes the site_credits string resource to the presenter as the input for the recharge
        // button.
        presenter.setupRechargeButton(getString(R.string.site_credits))
    }

    override fun showLoadCreditsError() {
        Toast.makeText(this@CreditsActivity, getString(R.string.credits_activity_load_credits_error), Toast.LENGTH_LONG).show()
    }

    /**
     * Gives the same empty state as an empty list passed to showCreditsUsageLog.
     */
    override fun showNoCreditsUsageLog() {
        noCreditsUsageLogList.fadeIn()
        creditsUsageLogLoading.fadeOut()
    }

    override fun showCreditsAmount(creditsAmount: Double) {
        // Formats with the default locale, so 12.5 shows as "12.50", or as "12,50" in locales that
        // use a decimal comma.
        creditsAmountValue.text = "%.2f".format(creditsAmount)

        // Exact zero only; any other amount hides the notice again.
        if (creditsAmount == 0.0)
            noCreditsText.fadeIn()
        else
            noCreditsText.fadeOut()
    }

    override fun setupRechargeButton(siteRechargeCreditsUrl: String?) {
        // The button appears if a URL is present or the credits service is on. A non-empty URL
        // opens in a browser; otherwise the in-app payment screen opens.
        if (!siteRechargeCreditsUrl.isNullOrEmpty() || AppConfigHolder.getConfig().creditsService) {
            rechargeCreditsButton.fadeIn()

            rechargeCreditsButton.setOnClickListener {
                if (!siteRechargeCreditsUrl.isNullOrEmpty())
                    startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(siteRechargeCreditsUrl)))
                else
                    startActivity(Intent(it.context, DriverPaymentActivity::class.java))
            }
        }
    }

    /**
     * Each field is already display text and is empty when the source value was missing.
     */
    class CreditsUsageItem(
        val id: String,
        val previousBalance: String,
        val subsequentBalance: String,
        val debitedAmount: String,
        val createdAt: String,
        val status: String,
        val rideId: String,
        val isOfflineRide: String
    ) : ViewModel()

    override fun showCreditsUsageLog(creditsUsageLogList: List<Driver.CreditUsageEntry>) {
        if (creditsUsageLogList.isNotEmpty()) {
            val items = ArrayList<CreditsUsageItem>(creditsUsageLogList.size)

            // Two known status ids map to localized labels; any other id shows as an empty string.
            creditsUsageLogList.forEach { entry ->
                val status = when(entry.statusId) {
                    "zlksRkYJqc" -> getString(R.string.credits_activity_debited_status)
                    "9WEF794j3u" -> getString(R.string.credits_activity_reversed_status)
                    else -> ""
                }

                // Keys missing from details give an empty string, and values that are present are
                // shown through toString.
                val previousBalance = if (entry.details.has("saldoAnterior"))
                        entry.details.get("saldoAnterior").toString()
                    else ""

                val subsequentBalance = if (entry.details.has("saldoAtual"))
                        entry.details.get("saldoAtual").toString()
                    else ""

                val creditUsed = if (entry.details.has("valorDebitado"))
                        entry.details.get("valorDebitado").toString()
                    else ""

                // A non-empty offlineRideId takes priority and is labelled "yes"; otherwise rideId
                // is shown and labelled "no".
                val offlineRide= if (entry.offlineRideId.isNotEmpty())
                        Pair(entry.offlineRideId, getString(R.string.credits_activity_yes))
                    else
                        Pair(entry.rideId, getString(R.string.credits_activity_no))

                // With the "k" pattern, hours run from 1 to 24, so 00:30 on 5 March prints as
                // "05/Mar 24:30".
                items.add(
                    CreditsUsageItem(
                        id = entry.id,
                        previousBalance = previousBalance,
                        subsequentBalance = subsequentBalance,
                        debitedAmount = creditUsed,
                        createdAt = SimpleDateFormat("dd/MMM k:mm", Locale.getDefault()).format(entry.createdAt),
                        status = status,
                        rideId = offlineRide.first,
                        isOfflineRide = offlineRide.second
                    )
                )
            }

            // Each call builds a new layout manager and adapter, which replaces any rows shown
            // earlier.
            listCreditUsageLog.apply {
                layoutManager = LinearLayoutManager(this@CreditsActivity)

                adapter = CreditsUsageLogAdapter(items)
                adapter?.notifyDataSetChanged()
            }

            creditsUsageLogContent.fadeIn()

        } else {
            // Only the empty-state view is faded in; the content container is left as it was.
            noCreditsUsageLogList.fadeIn()
        }

        /**
         * Runs in both branches, so the loading indicator always clears once the log is handled.
         */
        creditsUsageLogLoading.fadeOut()
    }
}
