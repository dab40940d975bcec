/*
 * Shows ride history as a search form (year, month, offline flag, payment method), a paged list of
 * rides with a running payment total, and a bar chart of payments per day. A search turns the
 * chosen filters into a date range and passes it to HistoricPresenter. The presenter answers
 * through the HistoryView callbacks: showInitialRides fills the list and swaps the form for the
 * results, appendRides adds later pages, and showSearchError returns to the form. Paging depends
 * on a null placeholder at the end of the shared rides list, which the scroll listener watches to
 * request the next page. The presenter is started on every resume, and a search does nothing until
 * showYears has filled the year spinner.
 */
package com.quaderio.ui.history

import android.content.Context
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast
import androidx.cardview.widget.CardView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.airbnb.lottie.LottieAnimationView
import com.github.mikephil.charting.charts.BarChart
import com.github.mikephil.charting.data.BarEntry
import com.mobapps.driver.gocar.R
import com.quaderio.data.ParseRide
import com.quaderio.ui.adapters.FragmentAdapter
import com.quaderio.ui.adapters.RidesHistoryAdapter
import com.quaderio.utils.fadeIn
import com.quaderio.utils.fadeOut
import com.quaderio.utils.gone
import com.quaderio.utils.setVisible
import com.github.mikephil.charting.formatter.ValueFormatter
import java.text.NumberFormat
import java.util.Calendar

/**
 * Serves as the view of HistoricPresenter, as a titled page for FragmentAdapter, and as the click
 * target of the rides adapter.
 */
class HistoryFragment : Fragment(),
    FragmentAdapter.View, 
    HistoryView,
    RidesHistoryAdapter.OnItemClickListener {

    /**
     * Taps on a ride reach the attaching context only when it implements this interface.
     */
    interface RideSelectionListener {
        fun onRideSelected(ride: ParseRide)
    }

    override fun getTitle(): Int {
        return R.string.historic_fragment_title
    }

    /**
     * Built together with the fragment and given this fragment as its view, so it lives as long as
     * this instance, not as long as its view.
     */
    private val presenter: HistoricPresenter = HistoricPresenter(this)
    private var listener: RideSelectionListener? = null
    /**
     * Sum of monthPaymentTotal over the first page and every appended page of the current search.
     */
    private var totalAmount: Double = 0.0
    /**
     * Holds rides and may hold one trailing null, the placeholder that tells the scroll listener
     * another page can be loaded.
     */
    private var rides: ArrayList<ParseRide?> = arrayListOf()

    private fun searchRides() {
        val fromCalendar = Calendar.getInstance()

        val toCalendar = Calendar.getInstance()

        // Calendar's six-argument set: the range starts on day 1 of the chosen year and month at
        // 00:00:00. Spinner position is used as the month directly, so it must follow Calendar's
        // zero-based months (January = 0). Milliseconds keep their current value. A tap before the
        // year spinner holds items does nothing.
        if (requireView().findViewById<Spinner>(R.id.yearSpinner).selectedItem == null) return
        fromCalendar.set(requireView().findViewById<Spinner>(R.id.yearSpinner).selectedItem.toString().toInt(), requireView().findViewById<Spinner>(R.id.monthSpinner).selectedItemPosition, 1, 0, 0, 0)

        // The end is the first day of the following month at 00:01:00. Position 11 (December) plus
        // 1 gives month 12, which the default lenient Calendar rolls into January of the next
        // year.
        toCalendar.set(requireView().findViewById<Spinner>(R.id.yearSpinner).selectedItem.toString().toInt(), requireView().findViewById<Spinner>(R.id.monthSpinner).selectedItemPosition + 1, 1, 0, 1, 0)

        // Show loading animation
        view?.findViewById<LottieAnimationView>(R.id.searchLoading)?.setVisible()
        view?.findViewById<TextView>(R.id.searchButtonText)?.gone()

        // When this box is checked, togglePaymentFilter has already reset the payment spinner to
        // position 0, so that position is what gets sent.
        val isOffline = requireView().findViewById<CheckBox>(R.id.isOfflineRace).isChecked

        // Fetch Data
        presenter.searchRides(
            isOffline,
            fromCalendar.time,
            toCalendar.time,
            requireView().findViewById<Spinner>(R.id.paymentMethodSpinner).selectedItemPosition
        )
    }

    /**
     * Returns to the search form and clears the total. The rides field gets a new empty list,
     * while the adapter and scroll listener keep the list they were given until the next
     * showInitialRides.
     */
    private fun resetResults() {
        // Display Search Filter Layout
        view?.findViewById<LinearLayout>(R.id.searchFilterLayout)?.fadeIn()
        view?.findViewById<LinearLayout>(R.id.resultsLayout)?.fadeOut()
        view?.findViewById<TextView>(R.id.noRidesText)?.gone()

        // Hide loading animation
        view?.findViewById<LottieAnimationView>(R.id.searchLoading)?.gone()
        view?.findViewById<TextView>(R.id.searchButtonText)?.setVisible()

        // reset Rides
        rides = arrayListOf()
        totalAmount = 0.0
    }

    /**
     * Returns day-of-year keys mapped to 0.0 for yesterday and the seven days before it, eight
     * keys in all, with today left out. Example: on day 100 the keys are 92 through 99.
     */
    private fun createDayBuckets(): HashMap<Int, Double> {
        val result: HashMap<Int, Double> = HashMap()

        val calendar = Calendar.getInstance()
        calendar.add(Calendar.DATE, -1)

        // Zero the last eight days
        result[calendar[Calendar.DAY_OF_YEAR]] = 0.0
        var index = 7
        while (index > 0) {
            calendar.add(Calendar.DATE, -1)
            result[calendar[Calendar.DAY_OF_YEAR]] = 0.0
            index -= 1
        }

        return result
    }

    /**
     * Checking the box resets the payment spinner to position 0 before hiding it; unchecking only
     * shows it again and keeps that selection.
     */
    private fun togglePaymentFilter(isOfflineRideChecked: Boolean) {
        if (isOfflineRideChecked) {
            requireView().findViewById<Spinner>(R.id.paymentMethodSpinner).setSelection(0)
            view?.findViewById<LinearLayout>(R.id.paymentMethodLayout)?.fadeOut()
        } else {
            view?.findViewById<LinearLayout>(R.id.paymentMethodLayout)?.fadeIn()
        }
    }

    private fun setupListeners() {
        requireView().findViewById<CardView>(R.id.searchButton).setOnClickListener {
            searchRides()
        }

        requireView().findViewById<LinearLayout>(R.id.newSearchButton)
            .setOnClickListener { resetResults() }

        requireView().findViewById<CheckBox>(R.id.isOfflineRace)
            .setOnCheckedChangeListener { _, isChecked ->
                togglePaymentFilter(isChecked)
            }
    }

    /**
     * Used for the value labels above the bars, formatting each value as currency in the default
     * locale.
     */
    private class CurrencyAxisFormatter : ValueFormatter() {
        override fun getFormattedValue(value: Float): String {
            return NumberFormat.getCurrencyInstance().format(value.toDouble())
        }
    }

    /**
     * Created on each non-empty showInitialRides; appendRides notifies it after changing the list
     * it shares with rides.
     */
    private var ridesAdapter: RidesHistoryAdapter? = null 

    /**
     * A context that does not implement RideSelectionListener leaves listener null, and ride taps
     * then do nothing.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)
        if (context is RideSelectionListener) {
            listener = context
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        Log.d(TAG, "onCreateView: ")
        return inflater.inflate(R.layout.fragment_rides_history, container, false)
    }

    override fun onDetach() {
        super.onDetach()
        listener = null
    }

    override fun onResume() {
        Log.d(TAG, "onResume: ")
        super.onResume()

        // Runs on every resume, after onViewCreated has set up the listeners.
        presenter.start()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        Log.d(TAG, "onViewCreated: ")

        setupListeners()
    }

    override fun showPaymentMethods(isPayInAppAvailable: Boolean) {
        val paymentTypes = resources.getStringArray(R.array.historic_payment_method)
        val types = paymentTypes.toMutableList()

        if (!isPayInAppAvailable) {
            // The in-app option must be the last entry of the array resource; positions of the
            // remaining entries keep the array order, which is what searchRides sends.
            types.removeAt(types.size - 1)
        }

        requireView().findViewById<Spinner>(R.id.paymentMethodSpinner).adapter = ArrayAdapter(
            requireContext(),
            android.R.layout.simple_spinner_dropdown_item,
            types
        )
    }

    /**
     * Does nothing without a view. With an empty page it hides the total and list and shows the
     * no-rides text, leaving rides and the adapter untouched; both cases then swap the form for
     * the results.
     */
    override fun showInitialRides(monthPaymentTotal: Double, ridesParseObject: ArrayList<ParseRide?>) {
        view?.findViewById<RecyclerView>(R.id.ridesRecyclerView)?.let {
            if (ridesParseObject.isEmpty()) {
                // Make Month Total and List invisible
                view?.findViewById<TextView>(R.id.monthTotalText)?.fadeOut()
                view?.findViewById<RecyclerView>(R.id.ridesRecyclerView)?.fadeOut()
                view?.findViewById<TextView>(R.id.noRidesText)?.setVisible()
            } else {
                // The same list instance goes to the field, the adapter and the scroll listener,
                // so appendRides' edits to rides change what the adapter shows.
                rides = ridesParseObject
                ridesAdapter = RidesHistoryAdapter(ridesParseObject, this)

                it.layoutManager = LinearLayoutManager(requireContext())
                it.adapter = ridesAdapter
                it.adapter!!.notifyDataSetChanged()

                // The listener of an earlier search watches its own list, so it goes first.
                it.clearOnScrollListeners()
                it.addOnScrollListener(object : RecyclerView.OnScrollListener() {
                    override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                        super.onScrolled(recyclerView, dx, dy)
                        // Fires when the last row is fully visible and is the null placeholder.
                        // Example: 16 entries, rides at 0 to 14 and null at 15; showing row 15
                        // calls loadMore with the ride at 14.
                        if (recyclerView.layoutManager != null
                             && (recyclerView.layoutManager as LinearLayoutManager).findLastCompletelyVisibleItemPosition() == ridesParseObject.size - 1
                                  && ridesParseObject[ridesParseObject.size - 1] == null
                        ) {
                            // Load the page after the last loaded ride
                            ridesParseObject[ridesParseObject.size - 2]?.let { ride ->
                                presenter.loadMore(ride)
                            }
                        }
                    }
                })

                // A new search replaces the total instead of adding to it.
                totalAmount = monthPaymentTotal
                view?.findViewById<TextView>(R.id.monthTotalText)
                    ?.text = getString(
                    R.string.fragment_rides_history_month_total_title,
                    NumberFormat.getCurrencyInstance().format(totalAmount)
                )

                view?.findViewById<TextView>(R.id.monthTotalText)?.fadeIn()
                view?.findViewById<RecyclerView>(R.id.ridesRecyclerView)?.fadeIn()
            }

            // Hide filter layout
            view?.findViewById<LinearLayout>(R.id.searchFilterLayout)?.fadeOut()

            view?.findViewById<LinearLayout>(R.id.resultsLayout)?.fadeIn()
        }
    }

    override fun showYears(years: ArrayList<String>) {
        requireView().findViewById<Spinner>(R.id.yearSpinner).adapter = ArrayAdapter(
            requireContext(),
            android.R.layout.simple_spinner_dropdown_item,
            years
        )
        // Calendar.MONTH is zero-based like the spinner positions, so the current month is
        // preselected.
        requireView().findViewById<Spinner>(R.id.monthSpinner).setSelection(Calendar.getInstance()[Calendar.MONTH])
    }

    /**
     * Ignored once the view is gone; otherwise returns to the form, which also clears rides and
     * the total.
     */
    override fun showSearchError() {
        if (view != null) {
            resetResults()
            Toast.makeText(
                context,
                getString(R.string.fragment_ride_history_search_error),
                Toast.LENGTH_SHORT
            ).show()
        }
    }

    override fun onRideClicked(ride: ParseRide) {
        notifyRideSelected(ride)
    }

    override fun appendRides(
        monthPaymentTotal: Double,
        ridesParseObject: ArrayList<ParseRide?>
    ) {

        // Each page adds its own total to the running sum.
        totalAmount += monthPaymentTotal
        view?.findViewById<TextView>(R.id.monthTotalText)?.text = getString(
            R.string.fragment_rides_history_month_total_title,
            NumberFormat.getCurrencyInstance().format(totalAmount)
        )

        // Remove the loading placeholder
        rides.removeAt(rides.size - 1)
        // Once the placeholder is removed, the size equals its old index, so that is the row
        // reported as removed.
        ridesAdapter?.notifyItemRemoved((rides.size))
        // Inserting at the current size appends the page after the last ride.
        rides.addAll(rides.size, ridesParseObject)
        // A new trailing null is added only when the page is not empty and the count is a multiple
        // of 15. Without it, the scroll check never asks for more. Example: 15 rides, add 15 gives
        // 30, so null is appended; 15 rides, add 7 gives 22, or add 0, so loading stops.
        if (ridesParseObject.isNotEmpty() && rides.size % 15 == 0) {
            // Add null for loadMore
            rides.add(null)
        }

        ridesAdapter?.notifyDataSetChanged()

    }

    /**
     * Configures the chart each time it is called. With rides, it sums payments per day of year
     * and draws one bar per key. With no rides, no data is set, so a chart without earlier data
     * shows the no-data text.
     */
    override fun showRides(rides: List<ParseRide>) {
        view?.findViewById<BarChart>(R.id.chart)?.let { chart ->
            // Prepare Chart
            chart.contentDescription = ""
            chart.setNoDataText(getString(R.string.historic_fragment_no_data_for_chart))
            chart.setNoDataTextColor(ContextCompat.getColor(chart.context, R.color.black))
            chart.setBorderColor(ContextCompat.getColor(chart.context, R.color.black))
            chart.setGridBackgroundColor(ContextCompat.getColor(chart.context, R.color.white))
            // Touch is disabled, so the chart cannot be zoomed or tapped.
            chart.setTouchEnabled(false)

            chart.axisRight.setAxisMinimum(0f)
            chart.axisLeft.setAxisMinimum(0f)

            chart.xAxis.setTextSize(10f)
            chart.xAxis.setTextColor(ContextCompat.getColor(chart.context, R.color.black))
            chart.xAxis.setDrawGridLines(false)
            chart.xAxis.setDrawAxisLine(false)
            chart.xAxis.setDrawLabels(false)
            chart.axisLeft.setDrawGridLines(false)
            chart.axisLeft.setDrawAxisLine(false)
            chart.axisRight.setDrawGridLines(false)
            chart.axisRight.setDrawAxisLine(false)
            chart.axisLeft.setTextColor(ContextCompat.getColor(chart.context, R.color.black))
            chart.axisRight.setTextColor(ContextCompat.getColor(chart.context, R.color.black))
            chart.legend.setTextColor(ContextCompat.getColor(chart.context, R.color.black))

            chart.description.setEnabled(false)

            chart.animateY(300)

            if (rides.isNotEmpty()) {
                val dataSets: ArrayList<com.github.mikephil.charting.interfaces.datasets.IBarDataSet> = ArrayList()

                var total = 0.0
                val entries: ArrayList<BarEntry> = ArrayList()
                // Starts from the eight zeroed days so that days without rides still get a bar of
                // height zero.
                val chartData = createDayBuckets()

                // Sum payment values per day of year
                for (ride in rides) {
                    val rideCalendar = Calendar.getInstance()
                    rideCalendar.setTime(ride.createdAt)

                    var paymentValue = ride.paymentValue
                    // The printed total counts every ride passed in, including rides whose day is
                    // outside the eight buckets.
                    total += paymentValue

                    // Example: bucket 99 holds 0.0; rides of 10.0 and 5.0 on day 99 make it 10.0
                    // and then 15.0. A ride on a day with no bucket gets a new key holding its own
                    // value.
                    if (chartData.containsKey(rideCalendar[Calendar.DAY_OF_YEAR])) {
                        paymentValue += chartData[rideCalendar[Calendar.DAY_OF_YEAR]]!!
                    } 
                    chartData[rideCalendar[Calendar.DAY_OF_YEAR]] = paymentValue
                }

                // The x value of each entry is the day of year, so the order of the map's keys
                // does not change where a bar is drawn.
                for (key in chartData.keys) {
                    entries.add(BarEntry(key.toFloat(), chartData[key]!!.toFloat()))
                }

                val barDataSet: com.github.mikephil.charting.data.BarDataSet = com.github.mikephil.charting.data.BarDataSet(entries, "Corridas")
                barDataSet.setColor(ContextCompat.getColor(requireContext(), R.color.primary))
                barDataSet.setValueTextColor(ContextCompat.getColor(requireContext(), R.color.primary))
                dataSets.add(barDataSet)

                val barData = com.github.mikephil.charting.data.BarData(dataSets)
                barData.setValueFormatter(CurrencyAxisFormatter())

                requireView().findViewById<BarChart>(R.id.chart).setData(barData)

                view?.findViewById<TextView>(R.id.chartTotalText)?.text =
                    NumberFormat.getCurrencyInstance().format(total)
                view?.findViewById<TextView>(R.id.chartTotalText)?.setVisible()
            }

            // Redraws in both cases, applying the configuration above even when no data was set.
            requireView().findViewById<BarChart>(R.id.chart).invalidate()

            view?.findViewById<LottieAnimationView>(R.id.chartLoading)?.gone()
            view?.findViewById<LinearLayout>(R.id.chartLayout)?.setVisible()
        }
    }

    override fun showNoChartData() {
        view?.findViewById<LottieAnimationView>(R.id.chartLoading)?.gone()
        view?.findViewById<TextView>(R.id.noChartDataText)?.setVisible()
    }

    override fun showLoadingFooter() {
        view?.findViewById<LinearLayout>(R.id.loadingFooter)?.setVisible()
    }

    /**
     * Hides only the chart's loading views; the search button's animation is handled by
     * resetResults.
     */
    override fun hideLoading() {
        view?.findViewById<LottieAnimationView>(R.id.chartLoading)?.gone()
        view?.findViewById<TextView>(R.id.chartLoadingText)?.gone()
    }

    /**
     * No-op after onDetach or when the context is not a RideSelectionListener.
     */
    private fun notifyRideSelected(ride: ParseRide) {
        listener?.onRideSelected(ride)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    companion object {
        @JvmStatic
        fun create(): HistoryFragment {
            return HistoryFragment()
        }

        private const val TAG = "HistoryFragment"
    }
}
