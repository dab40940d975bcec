/*
 * Declares what a home screen must be able to show or do: messages, route points on a map,
 * availability, earnings, banks, credits, update and terms prompts, ads and data reloads, so a
 * presenter can drive the screen through this interface alone.
 */
package com.quaderio.ui.home

import com.google.android.gms.maps.model.LatLng
import com.quaderio.data.Bank
import com.quaderio.ui.home.HomePresenter.Ad

interface HomeView {
    fun showMessage(message: Int)
    fun setButtonEnabled(isEnabled: Boolean)
    fun showRoute(data: List<LatLng>)
    fun setAvailable(isAvailable: Boolean)
    fun clearRoute()
    fun showTodayEarnings(todayEarning: Float, hideTodayEarnings: Boolean)

    fun showBanks(bankList: List<Bank>)
    fun showTaximeterButton()
    fun showNotificationCount(message: Int)

    // Credits
    fun showCredits(isAvailable: Boolean, isCredits: Boolean)
    fun setSupportUrl(url: String?)
    fun showUpdateDialog(intensity: String?, newerVersionCode: Int)
    fun showTerms(terms: String?)
    fun showFirstTime()

    fun showAds(listAds: ArrayList<Ad>, bannerRandom: Boolean)
    fun hideBanner()
    fun refreshData()
    fun reloadData()
}
