package com.quaderio.ui.home

import com.quaderio.core.AppPreferences
import com.quaderio.utils.runOnMainThread

class LoadTodayEarningHideState(val presenter: HomePresenter) {
    suspend fun execute() {
        try {
            val preferences = AppPreferences.load()
            runOnMainThread (EarningHideStateAction(preferences, this))
        } catch (e: Exception) {
            // If loading preferences fails, the view gets a reset action instead of the hide
            // state.
            runOnMainThread (ResetEarningsAction(this))
            e.printStackTrace()
        }
    }

}
