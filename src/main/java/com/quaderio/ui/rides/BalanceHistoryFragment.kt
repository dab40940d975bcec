package com.quaderio.ui.rides

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.mobapps.driver.gocar.R
import com.quaderio.data.ParseRide
import com.quaderio.ui.adapters.FragmentAdapter
import com.quaderio.ui.adapters.RidesHistoryAdapter
import java.text.NumberFormat
import java.util.concurrent.TimeUnit

/**
 * The balance page: the day's summary and today's rides.
 */
class BalanceHistoryFragment : Fragment(), FragmentAdapter.View, RideSummaryView, RidesHistoryAdapter.OnItemClickListener {

    interface RideSelectionListener {
        fun onRideSelected(ride: ParseRide)
    }

    private val presenter = RideSummaryPresenter(this)
    private var listener: RideSelectionListener? = null

    override fun getTitle() = R.string.balance_history_fragment_title

    override fun onAttach(context: Context) {
        super.onAttach(context)
        listener = context as? RideSelectionListener
    }

    override fun onDetach() {
        super.onDetach()
        listener = null
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
            inflater.inflate(R.layout.fragment_balance_history, container, false)

    override fun onResume() {
        super.onResume()
        presenter.loadSummary()
    }

    override fun showLoading() {
        view?.findViewById<ProgressBar>(R.id.balanceHistoryLoading)?.visibility = View.VISIBLE
    }

    override fun showSummary(todayRidesList: ArrayList<ParseRide?>, totalDayTime: Long, moneyTotal: Double, finishedRidesCount: Int) {
        val view = view ?: return
        view.findViewById<ProgressBar>(R.id.balanceHistoryLoading).visibility = View.GONE
        view.findViewById<TextView>(R.id.todayRidesValue).text = todayRidesList.size.toString()
        view.findViewById<TextView>(R.id.workingTimeValue).text = getString(R.string.balance_history_working_time,
                TimeUnit.MILLISECONDS.toHours(totalDayTime), TimeUnit.MILLISECONDS.toMinutes(totalDayTime) % 60)
        view.findViewById<TextView>(R.id.moneyTotalValue).text = NumberFormat.getCurrencyInstance().format(moneyTotal)
        view.findViewById<TextView>(R.id.finishedRidesValue).text = finishedRidesCount.toString()
        view.findViewById<RecyclerView>(R.id.todayRidesList).apply {
            layoutManager = LinearLayoutManager(requireContext())
            adapter = RidesHistoryAdapter(todayRidesList, this@BalanceHistoryFragment)
        }
    }

    override fun onRideClicked(ride: ParseRide) {
        listener?.onRideSelected(ride)
    }

    companion object {
        @JvmStatic
        fun newPage(): Fragment = BalanceHistoryFragment()
    }
}
