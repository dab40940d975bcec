/*
 * Opens MainActivity under Robolectric with a signed-in driver and checks the home screen end to
 * end. It covers the online switch with its server flag and day log, the earnings toggle, credit
 * warnings, the first-time dialog with the forced bank form, menu targets, the banner, a
 * forced-update push and the tracking service tied to a ride. setUp clears the ride slots on
 * RideManager, and cleanUp resets preferences and the stored ride. Both outlive a test in the JVM
 * and would otherwise send the next MainActivity to a different screen. Server state is read back
 * through ParseQuery on the Taxista, DriverLog, Config and Anuncio rows, and asynchronous results
 * are polled with TestSupport.waitUntil.
 */
package com.quaderio.ui.home

import android.Manifest
import android.app.AlertDialog
import android.os.Looper
import android.view.View
import android.widget.TextView
import com.google.firebase.messaging.RemoteMessage
import com.mobapps.driver.gocar.BuildConfig
import com.mobapps.driver.gocar.R
import com.parse.ParseObject
import com.parse.ParseQuery
import com.quaderio.TestSupport
import com.quaderio.core.AppPreferences
import com.quaderio.core.RideManager
import com.quaderio.core.config.AppConfigHolder
import com.quaderio.data.ParseRide
import com.quaderio.data.get
import com.quaderio.services.ForegroundService
import com.quaderio.services.NotificationService
import com.quaderio.ui.balance.BalanceActivity
import com.quaderio.ui.bank.BankAccountFormFragment
import com.quaderio.ui.credits.CreditsActivity
import com.quaderio.ui.main.MainActivity
import com.quaderio.ui.notification.NotificationHistoryActivity
import com.quaderio.ui.profile.ProfileActivity
import com.quaderio.ui.rideinprogress.RideInProgressFragment
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import java.text.NumberFormat

/** Home, forced update and tracking, on the main screen against the stand-in. */
@RunWith(RobolectricTestRunner::class)
class HomeTest {
    /**
     * Read from RuntimeEnvironment on each access, so it follows the application that Robolectric
     * builds for each test.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    private lateinit var controller: ActivityController<MainActivity>
    /**
     * Valid only after openHome, or a test, has assigned controller; reading it earlier throws on
     * the lateinit.
     */
    private val main get() = controller.get()

    @Before
    fun setUp() {
        TestSupport.reseed()
        RideManager.currentRide = null
        RideManager.currentRequest = null
    }

    @After
    fun cleanUp() {
        // The forced-update version and the hidden-earnings flag live in AppPreferences, which
        // outlives the test, so both are reset here.
        AppPreferences.getInstance().setForceUpdateVersion(0)
        AppPreferences.getInstance().setEarningsHidden(false)
        // Together with removing the preference below, this leaves no stored currentRide for the
        // next test's main screen to pick up.
        RideManager.currentRide?.removeLocal("currentRide")
        RideManager.currentRide = null
        AppPreferences.getInstance().remove("currentRide")
        TestSupport.reseed()
    }

    /**
     * phone defaults to the main test driver; the credits and first-time tests pick other seeded
     * drivers by their phone numbers.
     */
    private fun openHome(phone: String = TestSupport.DRIVER_PHONE): HomeFragment {
        TestSupport.signInDriver(phone)
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        // The home fragment can be added after setup() returns, so the test waits for it before
        // the cast below.
        TestSupport.waitUntil { main.supportFragmentManager.findFragmentById(R.id.mainContainer) is HomeFragment }
        return main.supportFragmentManager.findFragmentById(R.id.mainContainer) as HomeFragment
    }

    private fun text(id: Int) = main.findViewById<TextView>(id).text.toString()
    /**
     * Reads the disponivel flag from driver0001's server row on every call.
     */
    private fun serverAvailable() = ParseQuery.getQuery<ParseObject>("Taxista").get("driver0001").getBoolean("disponivel")

    @Test
    fun homeGoesOnlineAndOfflineAndShowsOrHidesTodaysEarnings() {
        openHome()
        // On first open the home asks for fine location and notification permission in a single
        // request, in that order.
        assertEquals(listOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.POST_NOTIFICATIONS),
            shadowOf(main).lastRequestedPermission.requestedPermissions.toList())
        // The expected text is today's earnings from preferences, formatted as currency in the
        // default locale, which is the formatting the screen has to use.
        val earnings = NumberFormat.getCurrencyInstance().format(AppPreferences.getInstance().getTodayEarnings().toDouble())
        TestSupport.waitUntil { text(R.id.todayEarningsText) == earnings }
        assertEquals(main.getString(R.string.home_status_offline), text(R.id.statusText))
        val driver = ParseObject.createWithoutData("Taxista", "driver0001")
        // Sums tempo_total_dia over every DriverLog row that points at driver0001; a rise after an
        // online spell shows the time was logged.
        val worked = { ParseQuery.getQuery<ParseObject>("DriverLog").whereEqualTo("taxista", driver).find().sumOf { it.getLong("tempo_total_dia") } }
        val before = worked()

        // The first click goes online, and the status text, the server flag and the button label
        // all switch.
        main.findViewById<View>(R.id.btnStatus).performClick()
        TestSupport.waitUntil { text(R.id.statusText) == main.getString(R.string.home_status_online) }
        assertEquals(true, serverAvailable())
        assertEquals(main.getString(R.string.home_go_offline), text(R.id.btnStatus))
        // The second click goes offline again and sets the server flag back to false.
        main.findViewById<View>(R.id.btnStatus).performClick()
        TestSupport.waitUntil { text(R.id.statusText) == main.getString(R.string.home_status_offline) }
        assertEquals(false, serverAvailable())
        TestSupport.waitUntil { worked() > before } // the time online counts in the day's log

        // Hiding puts a placeholder text in place of the amount and stores the choice; the second
        // click brings back the same formatted amount and clears the flag.
        main.findViewById<View>(R.id.btnHideEarnings).performClick()
        assertEquals(main.getString(R.string.home_earnings_hidden), text(R.id.todayEarningsText))
        assertEquals(true, AppPreferences.getInstance().getEarningsHidden())
        main.findViewById<View>(R.id.btnHideEarnings).performClick()
        assertEquals(earnings, text(R.id.todayEarningsText))
        assertEquals(false, AppPreferences.getInstance().getEarningsHidden())
    }

    @Test
    fun creditsWarningsGoToCreditUsingDriversByTheirCredits() {
        // driver0002: 0 credits, then 3; driver0003 (user UFq2OCmG6P, no credits menu) with 3 gets none.
        val warnings = listOf("11999990002" to R.string.credits_activity_no_credits_short_warning,
            "11999990003" to null)
        // Each phone gets its own main screen, and ShadowToast.reset clears the previous pass's
        // toast so that no warning reads as null.
        for ((phone, warning) in warnings) {
            ShadowToast.reset()
            openHome(phone)
            TestSupport.waitUntil { main.findViewById<View>(R.id.bannerImage).visibility == View.VISIBLE }
            // When warning is null, let gives null, so the assertion then requires that no toast
            // was shown at all.
            assertEquals(warning?.let(main::getString), ShadowToast.getTextOfLatestToast())
            // The credits menu item is visible only for the driver who got a warning.
            TestSupport.waitUntil { shadowOf(main).optionsMenu?.findItem(R.id.menuCredits)?.isVisible == (warning != null) }
            // The activity is torn down before the next pass, so only one main screen exists at a
            // time.
            controller.pause().stop().destroy()
        }
        // Saving 3 credits on driver0002 swaps the no-credits warning for the few-credits one on
        // the next open.
        ParseObject.createWithoutData("Taxista", "driver0002").apply { put("creditos", 3); save() }
        openHome("11999990002")
        TestSupport.waitUntil { ShadowToast.getTextOfLatestToast() == main.getString(R.string.credits_activity_few_warning) }
    }

    @Test
    fun aDriverWithoutTermsOrBankAccountGetsTheFirstTimeScreenAndTheForcedBankForm() {
        // Clears driver0002's fallbackTermsUrl, the state in which the test expects the first-time
        // dialog.
        ParseObject.createWithoutData("Taxista", "driver0002").apply { put("fallbackTermsUrl", ""); save() }
        val config = ParseQuery.getQuery<ParseObject>("Config").get("appconfig01")
        // Turns on forceBankRegistration inside the jsonConfig of row appconfig01, so the home has
        // to open the bank form.
        config.put("jsonConfig", config.getJSONObject("jsonConfig")!!.put("forceBankRegistration", true)); config.save()
        // Reaches AppConfigHolder's private config field by reflection so the cached config can be
        // dropped.
        val cached = AppConfigHolder::class.java.getDeclaredField("config").apply { isAccessible = true }
        cached.set(AppConfigHolder, null) // the config is read once a process: as a new start reads it
        try {
            openHome("11999990002")
            TestSupport.waitUntil { main.supportFragmentManager.findFragmentByTag("BankAccountForm") is BankAccountFormFragment }
            assertEquals(main.getString(R.string.home_first_time_title), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).title)
        } finally {
            // The finally block restores the seed data and drops the cache again, so later tests
            // read the unchanged config even when an assertion fails.
            TestSupport.reseed()
            cached.set(AppConfigHolder, null)
        }
    }

    @Test
    fun menuReachesProfileBalanceCreditsAndNotifications() {
        openHome()
        // Each menu item is paired with the activity its click has to start; one intent is popped
        // per item, so every check sees only its own.
        mapOf(R.id.menuProfile to ProfileActivity::class.java, R.id.menuBalance to BalanceActivity::class.java,
            R.id.menuCredits to CreditsActivity::class.java, R.id.menuNotifications to NotificationHistoryActivity::class.java
        ).forEach { (item, screen) ->
            shadowOf(main).clickMenuItem(item)
            assertEquals(screen.name, shadowOf(app).nextStartedActivity.component!!.className)
        }
    }

    @Test
    fun bannerShowsAnActiveAnuncioRowAndHidesWithoutOne() {
        val home = openHome()
        val banner = main.findViewById<View>(R.id.bannerImage)
        TestSupport.waitUntil { banner.visibility == View.VISIBLE }
        // A click on the banner starts a view intent with the URL of the active Anuncio row.
        banner.performClick()
        assertEquals("http://127.0.0.1:1337/", shadowOf(app).nextStartedActivity.dataString) // not the inactive row's
        // With anuncio0001 marked inactive, reloadData finds no active row and the banner has to
        // go.
        ParseObject.createWithoutData("Anuncio", "anuncio0001").apply { put("ativo", false); save() }
        home.reloadData()
        TestSupport.waitUntil { banner.visibility == View.GONE }
    }

    @Test
    fun forceUpdatePushOpensTheUpdateDialogOnTheMainScreen() {
        openHome()
        // A separate service instance delivers the push while the main screen is up.
        val service = Robolectric.buildService(NotificationService::class.java).create().get()
        // One above the installed version code, so the app counts as out of date.
        val version = BuildConfig.VERSION_CODE + 1
        service.onMessageReceived(RemoteMessage.Builder("driver@fcm").setData(mapOf(
            "action" to "forceUpdate", "versionCode" to "$version", "intensity" to "high")).build())
        val intent = shadowOf(app).nextStartedActivity
        assertEquals(MainActivity::class.java.name, intent.component!!.className)
        // The push's intent reaches the running activity through onNewIntent, between pause and
        // resume.
        controller.pause().newIntent(intent).resume()
        TestSupport.waitUntil { ShadowAlertDialog.getLatestAlertDialog()?.isShowing == true }
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        // The message carries the pushed version code.
        assertEquals(main.getString(R.string.home_update_message, version), shadowOf(dialog).message.toString())
        assertFalse(shadowOf(dialog).isCancelable) // "high": no way past it but the update
        // The negative button is hidden as well, so the positive button is the only way out of the
        // dialog.
        assertEquals(View.GONE, dialog.getButton(AlertDialog.BUTTON_NEGATIVE).visibility)
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // Idles the main looper so the click's work runs before the started activity is read.
        shadowOf(Looper.getMainLooper()).idle()
        // The positive button opens this package's store page through the market scheme.
        assertEquals("market://details?id=" + app.packageName, shadowOf(app).nextStartedActivity.dataString)
    }

    @Test
    fun aRideStartsTheTrackingServiceAndItsEndStopsIt() {
        TestSupport.signInDriver()
        // The ride is marked Started on the server and in RideManager, so the main screen opens
        // the ride screen instead of the home.
        ParseObject.createWithoutData("Corrida", "corrida0001").apply {
            put("status", ParseRide.Status.Started().parseObject); save()
        }
        RideManager.currentRide = runBlocking { ParseRide.get("corrida0001") }
        // Stores the ride id and status under the currentRide key, the same key that cleanUp
        // removes.
        RideManager.persistRide("currentRide", "corrida0001", ParseRide.Status.Started().objectId)
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        TestSupport.waitUntil { main.supportFragmentManager.findFragmentById(R.id.mainContainer) is RideInProgressFragment }
        // Opening the ride screen started ForegroundService.
        assertEquals(ForegroundService::class.java.name, shadowOf(app).nextStartedService.component!!.className)

        // The ride over, the main screen shows the home and stops the service.
        RideManager.currentRide = null
        AppPreferences.getInstance().remove("currentRide")
        // showCurrentScreen chooses the screen again from the cleared ride state, which now leads
        // to the home.
        main.showCurrentScreen()
        TestSupport.waitUntil { main.supportFragmentManager.findFragmentById(R.id.mainContainer) is HomeFragment }
        assertEquals(ForegroundService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
        // Clears RideManager's location timeout before the next test.
        RideManager.removeLocationTimeout()
    }
}
