/*
 * Shows a tabbed pager of ride history, balance history and, when pay-in-app is enabled, a bank
 * account page, built when setupPages is called. Picking a ride in either history page puts a
 * detail fragment in a frame over the pager and fades the pager out. Back or up fades the frame
 * out and restores the title. The frame's visibility is the only state that tells back which mode
 * is showing.
 */
package com.quaderio.ui.balance

import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import com.mobapps.driver.gocar.R
import com.quaderio.data.ParseRide
import com.quaderio.ui.adapters.FragmentAdapter
import com.quaderio.ui.history.HistoryFragment
import com.quaderio.ui.payinapp.BankAccountFragment
import com.quaderio.ui.ride.RideDetailFragment
import com.quaderio.ui.rides.BalanceHistoryFragment
import com.quaderio.utils.fadeIn
import com.quaderio.utils.fadeOut
import kotlinx.android.synthetic.main.activity_balance.*

class BalanceActivity : AppCompatActivity(), BalanceView, HistoryFragment.RideSelectionListener, BalanceHistoryFragment.RideSelectionListener {

    override fun onRideSelected(ride: ParseRide) {
        // The detail replaces the earlier one in the frame on top of the pager, so back only needs
        // to fade the frame out.
        supportFragmentManager.beginTransaction()
                .replace(R.id.balanceFrame,
                        RideDetailFragment.newInstance(ride, ride.isTaximeter, true),
                        RideDetailFragment::class.java.simpleName)
                .commit()

        this.balanceFrame.fadeIn()
        this.pagerBalance.fadeOut()
        supportActionBar?.title = getString(R.string.fragment_ride_detail_title)
    }

    private fun setupActionBar() {
        supportActionBar?.run {
            setDisplayHomeAsUpEnabled(true)
            setHomeButtonEnabled(true)
        }
    }

    // Created with the activity as its view; start() is only called from onCreate, after the
    // layout is set.
    private val presenter: BalancePresenter = BalancePresenter(this)

    private lateinit var fragmentAdapter: FragmentAdapter

    override fun setupPages(isPayInAppEnabled: Boolean) {
        val fragments = mutableListOf(HistoryFragment.create(), BalanceHistoryFragment.newPage())

        // The bank account page is only added as a third page, after both history pages.
        if (isPayInAppEnabled)
            fragments.add(BankAccountFragment.newPage())

        fragmentAdapter = FragmentAdapter(supportFragmentManager, this, fragments)

        pagerBalance.adapter = fragmentAdapter

        // With three pages this opens on balance history (index 1); with two it stays on ride
        // history (index 0).
        if (isPayInAppEnabled)
            pagerBalance.currentItem = 1

        // Linked after the adapter is set, so the tabs are built from the pages.
        tabsBalance.setupWithViewPager(pagerBalance)

        pagerBalance.fadeIn()
        balanceLoading.fadeOut()
    }

    override fun finish() {
        super.finish()
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right)
    }

    // While a ride detail is shown, back returns to the pages instead of leaving
    override fun onBackPressed() {
        if (balanceFrame.visibility == View.VISIBLE) {
            balanceFrame.fadeOut()
            pagerBalance.fadeIn()
            supportActionBar?.title = getString(R.string.activity_balance_title)
        } else
            super.onBackPressed()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The layout must be set before the synthetic view fields are used or the presenter
        // starts.
        setContentView(R.layout.activity_balance)

        setupActionBar()
        presenter.start()
    }

    override fun onSupportNavigateUp(): Boolean {
        // Up goes through back, so an open ride detail closes before the activity does.
        onBackPressed()
        return true
    }
}
