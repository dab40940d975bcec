/*
 * Drives the home screen from HomePresenter's callbacks, turning its state into views,
 * options-menu items and dialogs. The presenter starts when the view is created and resumes in
 * each onResume. Menu visibility lives in fields that callbacks set, followed by
 * invalidateOptionsMenu so onPrepareOptionsMenu reads them again. Map drawing goes through the
 * hosting MainActivity's map, so nothing is drawn under another host or before the map is ready.
 */
package com.quaderio.ui.home

import android.app.AlertDialog
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.Fragment
import com.bumptech.glide.Glide
import com.google.android.gms.maps.model.CircleOptions
import com.google.android.gms.maps.model.LatLng
import com.mobapps.driver.gocar.R
import com.quaderio.core.AppPreferences
import com.quaderio.data.Bank
import com.quaderio.ui.balance.BalanceActivity
import com.quaderio.ui.bank.BankAccountFormFragment
import com.quaderio.ui.credits.CreditsActivity
import com.quaderio.ui.main.MainActivity
import com.quaderio.ui.notification.NotificationHistoryActivity
import com.quaderio.ui.profile.ProfileActivity
import com.quaderio.ui.splash.SplashActivity
import com.quaderio.utils.setGone
import com.quaderio.utils.setVisible
import java.text.NumberFormat

/**
 * The home of a signed-in driver: status, today's earnings, banners and the menu.
 */
class HomeFragment : Fragment(), HomeView {

    private val presenter = HomePresenter(this)
    /**
     * Null or empty hides the matching menu item and makes openLink do nothing.
     */
    private var supportUrl: String? = null
    private var termsUrl: String? = null
    /**
     * True until the presenter says otherwise, so the credits item shows by default.
     */
    private var creditsVisible = true
    /**
     * Last earnings sent by the presenter and whether they are hidden, kept so the hide button can
     * redraw without the presenter.
     */
    private var todayEarning = 0f
    private var earningsHidden = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Needed for the fragment's menu callbacks to be called at all.
        setHasOptionsMenu(true)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        inflater.inflate(R.layout.fragment_home, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.findViewById<Button>(R.id.btnStatus).setOnClickListener {
            // Stays disabled until setAvailable or reloadData enables it again, so a second tap
            // can't start another toggle.
            setButtonEnabled(false)
            presenter.toggleStatus()
        }
        view.findViewById<ImageView>(R.id.btnHideEarnings).setOnClickListener {
            // The preference and the view flip together: shown earnings (false) store true and
            // redraw as hidden.
            AppPreferences.getInstance().setEarningsHidden(!earningsHidden)
            showTodayEarnings(todayEarning, !earningsHidden)
        }
        view.findViewById<View>(R.id.btnTaximeter).setOnClickListener { (activity as? MainActivity)?.showTaximeter() }
        // start, then loadMenu; reloadData later repeats only start.
        presenter.start()
        presenter.loadMenu()
    }

    override fun onResume() {
        super.onResume()
        presenter.resume()
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.menu_main, menu)
    }

    override fun onPrepareOptionsMenu(menu: Menu) {
        menu.findItem(R.id.menuCredits)?.isVisible = creditsVisible
        menu.findItem(R.id.menuSupport)?.isVisible = !supportUrl.isNullOrEmpty()
        menu.findItem(R.id.menuTerms)?.isVisible = !termsUrl.isNullOrEmpty()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Without a context the item is left unhandled.
        val context = context ?: return false
        when (item.itemId) {
            R.id.menuProfile -> startActivity(Intent(context, ProfileActivity::class.java))
            R.id.menuBalance -> startActivity(Intent(context, BalanceActivity::class.java))
            R.id.menuCredits -> startActivity(Intent(context, CreditsActivity::class.java))
            R.id.menuNotifications -> startActivity(Intent(context, NotificationHistoryActivity::class.java))
            R.id.menuSupport -> openLink(supportUrl)
            R.id.menuTerms -> openLink(termsUrl)
            else -> return super.onOptionsItemSelected(item)
        }
        return true
    }

    private fun openLink(url: String?) {
        if (!url.isNullOrEmpty()) startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
    }

    override fun showMessage(message: Int) {
        context?.let { Toast.makeText(it, message, Toast.LENGTH_LONG).show() }
    }

    /**
     * Counts show as the same long toast as any message.
     */
    override fun showNotificationCount(message: Int) = showMessage(message)

    override fun setButtonEnabled(isEnabled: Boolean) {
        view?.findViewById<Button>(R.id.btnStatus)?.isEnabled = isEnabled
    }

    override fun setAvailable(isAvailable: Boolean) {
        view?.findViewById<TextView>(R.id.statusText)?.setText(if (isAvailable) R.string.home_status_online else R.string.home_status_offline)
        view?.findViewById<Button>(R.id.btnStatus)?.setText(if (isAvailable) R.string.home_go_offline else R.string.home_go_online)
        // Every status update re-enables the button that a tap disabled.
        setButtonEnabled(true)
    }

    override fun showRoute(data: List<LatLng>) {
        val map = (activity as? MainActivity)?.map ?: return
        // Each point gets its own filled circle of 150 metres with no outline; points are not
        // joined into a line.
        data.forEach { map.addCircle(CircleOptions().center(it).radius(150.0).fillColor(0x44FF5722).strokeWidth(0f)) }
    }

    /**
     * Clears the whole map, including anything else drawn on it.
     */
    override fun clearRoute() {
        (activity as? MainActivity)?.map?.clear()
    }

    override fun showTodayEarnings(todayEarning: Float, hideTodayEarnings: Boolean) {
        // Cached first so the hide button can redraw from these values.
        this.todayEarning = todayEarning
        earningsHidden = hideTodayEarnings
        view?.findViewById<TextView>(R.id.todayEarningsText)?.text =
            if (hideTodayEarnings) getString(R.string.home_earnings_hidden)
            else NumberFormat.getCurrencyInstance().format(todayEarning.toDouble())
    }

    /**
     * Opens the bank form as a dialog; the form loads its own bank list.
     */
    override fun showBanks(bankList: List<Bank>) {
        BankAccountFormFragment.newInstance().show(parentFragmentManager, "BankAccountForm")
    }

    override fun showTaximeterButton() {
        view?.findViewById<View>(R.id.btnTaximeter)?.setVisible()
    }

    /**
     * The credits menu item follows isCredits.
     */
    override fun showCredits(isAvailable: Boolean, isCredits: Boolean) {
        creditsVisible = isCredits
        activity?.invalidateOptionsMenu()
    }

    override fun setSupportUrl(url: String?) {
        supportUrl = url
        activity?.invalidateOptionsMenu()
    }

    /**
     * The version code fills the message's placeholder. "high" is compared exactly, so any other
     * value, null included, can be dismissed.
     */
    override fun showUpdateDialog(intensity: String?, newerVersionCode: Int) {
        val context = context ?: return
        // A "high" intensity leaves no way past the dialog but the update.
        val builder = AlertDialog.Builder(context)
            .setTitle(R.string.home_update_title)
            .setMessage(getString(R.string.home_update_message, newerVersionCode))
            .setCancelable(intensity != "high")
            .setPositiveButton(R.string.home_update_button) { _, _ ->
                openLink("market://details?id=" + context.packageName)
            }
        if (intensity != "high") builder.setNegativeButton(R.string.home_update_later, null)
        builder.show()
    }

    override fun showTerms(terms: String?) {
        termsUrl = terms
        activity?.invalidateOptionsMenu()
    }

    /**
     * The terms button reads termsUrl when tapped, so it does nothing until showTerms has given a
     * non-empty address.
     */
    override fun showFirstTime() {
        val context = context ?: return
        AlertDialog.Builder(context)
            .setTitle(R.string.home_first_time_title)
            .setMessage(R.string.home_first_time_message)
            .setPositiveButton(R.string.ok, null)
            .setNeutralButton(R.string.home_menu_terms) { _, _ -> openLink(termsUrl) }
            .show()
    }

    override fun showAds(listAds: ArrayList<HomePresenter.Ad>, bannerRandom: Boolean) {
        val banner = view?.findViewById<ImageView>(R.id.bannerImage) ?: return
        // listAds must hold at least one ad, since random() and [0] both throw on an empty list.
        // Without bannerRandom the first ad is always shown.
        val ad = if (bannerRandom) listAds.random() else listAds[0]
        banner.setVisible()
        Glide.with(this).load(ad.image).into(banner)
        // Goes through openLink, so an ad without a link does nothing.
        banner.setOnClickListener { openLink(ad.link) }
    }

    override fun hideBanner() {
        view?.findViewById<View>(R.id.bannerImage)?.setGone()
    }

    override fun refreshData() {
        val context = context ?: return
        // Restarts at the splash screen in a new task, clearing every activity of the current one.
        startActivity(Intent(context, SplashActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK))
        activity?.finish()
    }

    override fun reloadData() {
        // Re-enables the status button, then runs start again.
        setButtonEnabled(true)
        presenter.start()
    }
}
