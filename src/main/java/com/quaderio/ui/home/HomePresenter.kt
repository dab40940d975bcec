/*
 * Presents the driver's home screen by loading the app config, the driver record, active ads and
 * recent ride origins from Parse and Retrofit, then handing the results to HomeView on the main
 * thread. Lifecycle entry points each launch one coroutine: start runs the home load, the earnings
 * hide state and the ads in that order, and resume refreshes before checking for a forced update.
 * routeList caches the heat map points, so later home loads reuse them instead of querying again.
 * Most failures are only printed; some instead hide the banner or show an error message.
 */
package com.quaderio.ui.home

import android.text.format.DateUtils
import com.google.android.gms.maps.model.LatLng
import com.mobapps.driver.gocar.BuildConfig
import com.mobapps.driver.gocar.R
import com.parse.ParseObject
import com.parse.ParseQuery
import com.quaderio.core.AppPreferences
import com.quaderio.core.Driver
import com.quaderio.core.TodayEarnings
import com.quaderio.core.base.BasePresenter
import com.quaderio.core.config.AppConfigHolder
import com.quaderio.data.ParseRide
import com.quaderio.services.RetrofitClient
import com.quaderio.utils.parseGeoPointToLatLng
import com.quaderio.utils.runOnMainThread
import kotlinx.coroutines.launch
import java.util.Date

class HomePresenter(private val view: HomeView) : BasePresenter() {

    /** Ride origins of the last day, shown as the heat map. */
    private var routeList: List<LatLng>? = null

    /** A banner of the back end's "Anuncio" rows (fields imagem, link, ativo). */
    class Ad(val image: String?, val link: String?)

    fun getView() = view

    /**
     * These three steps run one after another in the same coroutine, so ads load only after the
     * home data and earnings state have finished.
     */
    fun start() = launch {
        loadHome()
        LoadTodayEarningHideState(this@HomePresenter).execute()
        loadAds()
    }

    fun resume() = launch {
        OnResumeRefresh(this@HomePresenter).execute()
        runOnMainThread(::checkUpdate)
    }

    fun toggleStatus() = launch { ToggleStatus(this@HomePresenter).execute() }

    fun loadMenu() = launch { loadMenuCredits() }

    /**
     * The dialog appears only when the stored version is strictly greater than the build's, e.g.
     * stored 42 against build 40 shows it, while 40 against 40 does not.
     */
    private fun checkUpdate() {
        val preferences = AppPreferences.getInstance()
        if (preferences.getForceUpdateVersion() > BuildConfig.VERSION_CODE) {
            view.showUpdateDialog(preferences.getForceUpdateIntensity(), preferences.getForceUpdateVersion())
        }
    }

    /**
     * This starts its own coroutine, so loadHome continues without waiting for it. It fetches at
     * most 200 rides created within the last 24 hours.
     */
    private fun fetchRoute() = launch {
        try {
            val rides = ParseQuery.getQuery<ParseObject>("Corrida")
                .whereGreaterThan("createdAt", Date(System.currentTimeMillis() - DateUtils.DAY_IN_MILLIS))
                .setLimit(200).find()
            // This fills the cache that loadHome checks, so the heat map is fetched once per
            // presenter.
            routeList = rides.map { ParseRide(it).addressOriginPoint.parseGeoPointToLatLng() }
            runOnMainThread { routeList?.let(view::showRoute) }
        } catch (error: Exception) {
            error.printStackTrace()
        }
    }

    private suspend fun showBankRegistration() {
        // A null body or a null banks field becomes an empty list, so the view always receives a
        // list.
        val banks = RetrofitClient.createMobAppsService().banks.execute().body()?.banks
        runOnMainThread { view.showBanks(banks ?: emptyList()) }
    }

    private suspend fun loadAds() {
        try {
            val ads = ParseQuery.getQuery<ParseObject>("Anuncio").whereEqualTo("ativo", true).find()
                .mapTo(ArrayList()) { Ad(it.getString("imagem"), it.getString("link")) }
            val random = AppConfigHolder.config().isBannerRandomico
            // An empty result hides the banner rather than showing an empty carousel.
            runOnMainThread { if (ads.isEmpty()) view.hideBanner() else view.showAds(ads, random) }
        } catch (error: Exception) {
            error.printStackTrace()
            runOnMainThread(view::hideBanner)
        }
    }

    private suspend fun loadHome() {
        try {
            val appConfigState = AppConfigHolder.config()
            runOnMainThread {
                if (appConfigState.isTaximeterAvailable) {
                    view.showTaximeterButton()
                }
                appConfigState.linkTermosCondutor?.takeUnless {
                    it.isEmpty()
                }?.let(view::showTerms)
                if (!appConfigState.hideHeatMap) {
                    // When nothing is cached yet, the elvis branch starts fetchRoute, which later
                    // shows the route itself.
                    routeList?.let(view::showRoute) ?: fetchRoute()
                }
            }
            val driverState = Driver.load()
            runOnMainThread {
                view.setAvailable(driverState.available)
                view.setSupportUrl(driverState.supportUrl)
            }
            // Credit warnings are skipped for the user with this fixed objectId. Exactly 0.0
            // credits shows the no-credits warning, while any other value below 5, such as 3.5 or
            // a negative balance, shows the few-credits warning.
            if (driverState.user.objectId != "UFq2OCmG6P") {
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
            // The first-time screen shows if either terms URL is null or empty.
            if (driverState.termsUrl.isNullOrEmpty() || driverState.fallbackTermsUrl.isNullOrEmpty()) {
                runOnMainThread(view::showFirstTime)
            }
            // The remaining steps run only when bank registration is forced, the driver has no
            // banks (null or length 0), and the type is not DRIVERDEFAULT. Each failed check
            // returns before showBankRegistration.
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
            showBankRegistration()
        } catch (error: Exception) {
            // Any exception from the config, Driver.load or the bank fetch ends the whole load
            // here.
            error.printStackTrace()
            runOnMainThread {
                view.showMessage(R.string.fragment_home_load_error)
            }
        }
    }

    private suspend fun loadMenuCredits() {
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
    
    /**
     * This shows zero earnings with the hidden flag set to true.
     */
    inner class ResetEarningsAction {
        fun resetEarnings() {
            view.showTodayEarnings(0f, true)
        }
    }
    
    /**
     * This passes the stored earnings amount and hidden flag to the view unchanged.
     */
    inner class EarningHideStateAction(private val state: TodayEarnings) {
        fun applyEarningState() {
            view.showTodayEarnings(state.todayEarnings, state.earningsHidden)
        }
    }
}
