/*
 * Reads today's earnings and the hidden flag from the shared preferences instance, wraps them in
 * TodayEarnings and passes them to the presenter's EarningHideStateAction on the main thread.
 */
package com.quaderio.ui.home

import com.quaderio.core.AppPreferences
import com.quaderio.core.TodayEarnings
import com.quaderio.utils.runOnMainThread

class LoadTodayEarningHideState(val presenter: HomePresenter) {
    suspend fun execute() {
        try {
            val preferences = AppPreferences.getInstance()
            runOnMainThread (presenter.EarningHideStateAction(TodayEarnings(preferences.getTodayEarnings(), preferences.getEarningsHidden()))::applyEarningState)
        } catch (e: Exception) {
            // If the read fails, the presenter's reset action runs on the main thread instead, and
            // the trace is printed afterwards.
            runOnMainThread (presenter.ResetEarningsAction()::resetEarnings)
            e.printStackTrace()
        }
    }

}
