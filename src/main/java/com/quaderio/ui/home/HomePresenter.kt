package com.quaderio.ui.home

import com.mobapps.driver.gocar.R
import com.quaderio.core.Driver
import com.quaderio.core.TodayEarnings
import com.quaderio.core.config.AppConfigHolder
import com.quaderio.utils.runOnMainThread

class HomePresenter(private val view: HomeView) {

    private suspend fun initCoroutine() {
        try {
            val appConfigState = AppConfigHolder.config()
            runOnMainThread {
                if (appConfigState.isTaximeterAvailable) {
                    view.loadData()
                }
                appConfigState.linkTermosCondutor?.takeUnless {
                    it.isEmpty()
                }?.let(view::showTerms)
                if (!appConfigState.hideHeatMap) {
                    routeList?.let(view::showRoute) ?: fetchRoute()
                }
            }
            val driverState = Driver.load()
            runOnMainThread {
                view.setAvailable(driverState.available)
                view.openUrl(driverState.supportUrl)
            }
            if (driverState.user.objectId == "UFq2OCmG6P") {
                // Exactly 0.0 gives the no-credits warning. Any other value below 5, including
                // negatives, gives the few-credits warning.
                if (driverState.credits == 0.0) {
                    runOnMainThread {
                        view.showMessage(R.string.credits_activity_no_credits_short_warning)
                    }
                } else if (driverState.credits < 5) {
                    runOnMainThread {
                        view.showMessage(R.string.credits_activity_few_warning)
                    }
                }
            }
            // The first-time screen shows if either terms URL is null or empty, not only when both
            // are.
            if (driverState.termsUrl.isNullOrEmpty() || driverState.fallbackTermsUrl.isNullOrEmpty()) {
                runOnMainThread(view::showFirstTime)
            }
            // The remaining steps run only when bank registration is forced, the driver has no
            // banks (null or length 0), and the type is not DRIVERDEFAULT. Each failed check
            // returns before finishLoading.
            if (!AppConfigHolder.config().forceBankRegistration) {
                return
            }
            if (driverState.banks != null && driverState.banks!!.length() != 0) {
                return
            }
            if (driverState.driverType == "DRIVERDEFAULT") {
                return
            }
            if (driverState.available) {
                driverState.refreshStatus()
            }
            finishLoading()
        } catch (error: Exception) {
            error.printStackTrace()
            runOnMainThread {
                view.showNotificationCount(R.string.fragment_home_load_error)
            }
        }
    }

    private suspend fun loadMenuCoroutine() {
        try {
            val driverState = Driver.load()
            runOnMainThread {
                view.showCredits(
                    driverState.available,
                    driverState.user.objectId.isNullOrEmpty() || driverState.user.objectId != "UFq2OCmG6P"
                )
            }
        } catch (error: Exception) {
            error.printStackTrace()
        }
    }
    
    private inner class ResetEarningsAction {
        fun resetEarnings() {
            view.showTodayEarnings(0f, true)
        }
    }
    
    private inner class EarningHideStateAction(private val state: TodayEarnings) {
        fun applyEarningState() {
            view.showTodayEarnings(state.todayEarnings, state.earningsHidden)
        }
    }
}
