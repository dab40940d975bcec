/*
 * Drives the ride-history screen: it loads chart data, the list of selectable years and search
 * results, and hands each result to the view on the main thread. start() sets off the chart query,
 * the year list and the config check that decides whether payment-method filters and the loading
 * footer appear. searchRides stores the chosen payment filter and, after a successful query, the
 * begin date, and loadMore reuses both to fetch older rides page by page. Failed queries are
 * logged and reported through the view's error methods.
 */
package com.quaderio.ui.history

import android.util.Log
import com.quaderio.core.config.AppConfigHolder
import com.quaderio.core.AppSession
import com.quaderio.core.Driver
import com.quaderio.core.base.BasePresenter
import com.quaderio.data.ParseRide
import com.quaderio.data.ParseRide.RidePaymentMethod
import com.quaderio.data.ParseRide.Status
import com.quaderio.data.findRidesByPeriodAndPaymentMethod
import com.quaderio.data.findRidesFromStartDate
import com.quaderio.utils.runOnMainThread
import kotlinx.coroutines.launch
import java.util.Calendar
import java.util.Date

class HistoricPresenter(private val view: HistoryView):BasePresenter(){

    /**
     * Chart rides cached after the first successful load, so queryRidesGraph can show them again
     * without another query.
     */
    private var rides : List<ParseRide> ?= null
    private var years : ArrayList<String> ?= null
    /**
     * Set only after a successful searchRides; until then loadMore returns without updating the
     * view.
     */
    private var beginDate : Date ?= null

    /**
     * Filter from the most recent searchRides, where null means all payment methods; loadMore
     * reuses it so later pages match the first.
     */
    private var paymentMethodObject: RidePaymentMethod? = null


    fun start(){
       queryRidesGraph()
       loadYears()
       // The payment-method choices appear when either pay-in-app or split is enabled in the
       // config.
       launch {
           val config = AppConfigHolder.config()
           runOnMainThread {
               view.showPaymentMethods(config.isPayInAppEnabled||config.splitGeneral)
           }
           if(config.isTaximeterAvailable){
               runOnMainThread {
                  view.showLoadingFooter()
               }
            }
       }
    }

    fun loadMore(lastRide: ParseRide){
        launch {
            try {
                val beginDate = beginDate ?: return@launch
                // End one millisecond before the last shown ride, so that ride is not fetched
                // again. Example: last ride at 10:30:00.000 gives an end of 10:29:59.999.
                val endDate = Date(lastRide.createdAt.time - 1)
                val rides = arrayListOf<ParseRide?>()
                // Passes lastRide.isTaximeter where searchRides passes its isOfflineRideSearch
                // flag.
                rides.addAll(ParseRide.findRidesByPeriodAndPaymentMethod(lastRide.isTaximeter, beginDate,endDate, paymentMethodObject))
                // Null entries add 0.0, so rides of 12.5 and 7.5 give a total of 20.0.
                var total = 0.0
                rides.forEach {
                    total += it?.paymentValue ?: 0.0
                }
                runOnMainThread { view.appendRides(total, rides) }
            }catch (e: Exception){
                e.printStackTrace()
                runOnMainThread { view.showSearchError() }
            }
        }
    }


    fun searchRides(isOfflineRideSearch:Boolean, beginDate: Date, endDate: Date, paymentMethod:Int){
        Log.d(TAG, "searchRides: " )
        // Codes 1 to 5 select a payment method; any other code, such as 0, clears the filter.
        paymentMethodObject = when (paymentMethod) {
            1->RidePaymentMethod.Money()
            2->RidePaymentMethod.CreditMachine()
            3->RidePaymentMethod.DebitMachine()
            4->RidePaymentMethod.Voucher()
            5->RidePaymentMethod.PayInApp()
            else-> null
        }

        launch {
            try {
                val rides = arrayListOf<ParseRide?>()
                rides.addAll(ParseRide.findRidesByPeriodAndPaymentMethod(isOfflineRideSearch, beginDate,endDate, paymentMethodObject))
                var total = 0.0
                rides.forEach {
                    total += it?.paymentValue ?: 0.0
                }
                // Stored only after the query succeeds, so a failed search leaves loadMore using
                // the earlier begin date.
                this@HistoricPresenter.beginDate = beginDate
                // A full page of fifteen ends with the loading row (null) that asks for the next page.
                if (rides.size % 15 == 0 && rides.isNotEmpty()) rides.add(null)
                runOnMainThread { view.showInitialRides(total, rides) }
            }catch (e: Exception){
                e.printStackTrace()
                runOnMainThread { view.showSearchError() }
            }

        }

    }

    private fun queryRidesGraph(){
        Log.d(TAG, "queryRidesGraph: " )
        if (rides != null) view.showRides(rides!!)
        else loadGraphData()
    }


    private fun loadGraphData(){
        val cal = Calendar.getInstance()
        // Goes back eight days, then sets the time to midnight. The set call leaves milliseconds
        // unchanged.
        cal.add(Calendar.DAY_OF_MONTH, -8)
        cal.set(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH), 0, 0, 0)
          launch {
              try {
                  // Completed rides created since that start; the false flag sits where
                  // searchRides passes its offline flag.
                  val rides = ParseRide.findRidesFromStartDate(cal.time, false, Status.Completed())
                  runOnMainThread {
                      // The cache is written on the main thread, right before the view shows the
                      // rides.
                      this@HistoricPresenter.rides = rides
                      view.showRides(rides)
                  }
              }catch (e: Exception){
                  e.printStackTrace()
                  runOnMainThread { view.showNoChartData() }
              }
          }
    }

    private fun loadYears(){

        // A non-empty cached list is reused, and an empty one triggers a new query.
        if (years != null && years!!.size>0){
            view.showYears(years!!)
            return
        }
        launch {
            try {
                // The list is created before the query, so a query that fails partway can leave a
                // partly filled list.
                years = arrayListOf<String>()
                val firstCal = Calendar.getInstance()

                // first ride time not stored yet: refresh the driver data before reading it
                if (AppSession.getInstance().getFirstRideTime() == 0L){
                    Driver.refresh()
                }

                firstCal.timeInMillis = AppSession.getInstance().getFirstRideTime()

                val cal = Calendar.getInstance()
                val currentYear = cal.get(Calendar.YEAR)
                val firstYear = firstCal.get(Calendar.YEAR)

                // Years are listed newest first, so a first year of Y-2 gives Y, Y-1, Y-2. A first
                // year later than the current year leaves the list empty.
                if (currentYear >= firstYear){
                    for (i in currentYear downTo firstYear) {
                        years!!.add(i.toString())
                    }
                }

                runOnMainThread {
                    view.showYears(years!!)
                }
            }catch (e: Exception){
                e.printStackTrace()
                runOnMainThread { view.showYearsError() }
            }
        }
    }

    companion object {
        private const val TAG = "HistoricPresenter"
    }
}
