/*
 * Runs on resume. It loads the driver, and when there is no active session it saves the driver,
 * wipes the preferences and every Room table, and asks the view to refresh. It then shows today's
 * earnings on the main thread. Any exception shows a load error instead.
 */
package com.quaderio.ui.home

import com.mobapps.driver.gocar.R
import com.quaderio.core.AppPreferences
import com.quaderio.core.Driver
import com.quaderio.data.db.AppRoomDatabase
import com.quaderio.utils.runOnMainThread

class OnResumeRefresh(private val presenter: HomePresenter) {
    suspend fun execute() {
        try {
            val driver = Driver.load()
            if(!driver.hasActiveSession()) {
                driver.saveDriver()
                AppPreferences.clear()
                AppRoomDatabase.get().clearAllTables()
                runOnMainThread { presenter.getView().refreshData() }
            }
            // This read comes after the clear step, so an ended session shows what the cleared
            // preferences return.
            val preferences = AppPreferences.getInstance()
            runOnMainThread { presenter.getView().showTodayEarnings(preferences.getTodayEarnings(), preferences.getEarningsHidden()) }

        } catch (e: Exception) {
            runOnMainThread {
                presenter.getView().showMessage(R.string.fragment_home_load_error)
            }

            e.printStackTrace()
        }
    }
}
