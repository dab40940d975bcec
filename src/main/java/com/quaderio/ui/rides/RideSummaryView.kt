/*
 * Contract for a ride summary screen: a loading state, then the day's rides with time, money and
 * finished-ride totals.
 */
package com.quaderio.ui.rides

import com.quaderio.data.ParseRide

interface RideSummaryView {
    fun showLoading()
    fun showSummary(todayRidesList: ArrayList<ParseRide?>, totalDayTime: Long, moneyTotal: Double, finishedRidesCount: Int)
}
