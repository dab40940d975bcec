/*
 * What the history screen is told: years, ride pages with a month's payment total, the loading
 * footer and errors.
 */
package com.quaderio.ui.history

import com.quaderio.data.ParseRide

interface HistoryView {
    fun showRides(rides: List<ParseRide>)

    fun showNoChartData()

    fun showYears(years: ArrayList<String>)

    /**
     * Has an empty default, so implementers may leave it out.
     */
    fun showYearsError() {}

    fun showPaymentMethods(isPayInAppAvailable: Boolean)

    fun showLoadingFooter()

    fun hideLoading()

    fun showInitialRides(monthPaymentTotal: Double, ridesParseObject: ArrayList<ParseRide?>)

    fun appendRides(monthPaymentTotal: Double, ridesParseObject: ArrayList<ParseRide?>)

    fun showSearchError()
}
