/*
 * Runs the account screens of the seeded driver driver0001 under Robolectric against the seeded
 * Parse back end. Each test builds an activity and waits with TestSupport.waitUntil for its
 * network work to reach the main looper. It then checks the views against rows read straight from
 * the back end. Every test starts from a reseed and a new sign-in, so a row changed by one test,
 * such as a removed genero or a new payment flag, is back to its seeded value in the next. Dialogs
 * and popup menus are reached through Robolectric's shadows rather than through a drawn window.
 */
package com.quaderio.account

import android.content.DialogInterface
import android.view.View
import android.widget.CheckBox
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.mobapps.driver.gocar.R
import com.parse.ParseObject
import com.parse.ParseQuery
import com.parse.ParseUser
import com.quaderio.TestSupport
import com.quaderio.core.SessionManager
import com.quaderio.core.config.AppConfigHolder
import com.quaderio.data.db.AppRoomDatabase
import com.quaderio.data.db.models.Notification
import com.quaderio.ui.credits.CreditsActivity
import com.quaderio.ui.driverpayment.DriverPaymentActivity
import com.quaderio.ui.notification.NotificationDetailFragment
import com.quaderio.ui.notification.NotificationHistoryActivity
import com.quaderio.ui.paymentmethod.PaymentMethodActivity
import com.quaderio.ui.profile.ProfileActivity
import com.quaderio.ui.splash.SplashActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowPopupMenu
import java.util.concurrent.TimeUnit

/** Credits, profile, payment methods and notification history, on the seeded driver0001. */
@RunWith(RobolectricTestRunner::class)
class AccountScreensTest {

    /**
     * Runs before every test. The reseed comes first so the seeded rows are in place when
     * signInDriver logs in and ParseDriver.initialize loads the driver's row.
     */
    @Before
    fun signIn() {
        TestSupport.reseed()
        TestSupport.signInDriver()
    }

    /**
     * A new query on each call, so assertions see what the screens wrote to the back end rather
     * than an object held by the screen.
     */
    private fun driverRow() = ParseQuery.getQuery<ParseObject>("Taxista").get("driver0001")

    /**
     * Fails if no dialog has been shown yet, or if the newest one is not an AppCompat AlertDialog.
     */
    private fun latestAlert() = ShadowDialog.getLatestDialog() as AlertDialog

    @Test
    fun profileShowsDriverSavesMissingGenderAndLogsOut() {
        // Removing genero before the screen opens is what makes the profile show the fill-in
        // dialog that the next wait expects.
        driverRow().apply { remove("genero") }.save()
        val profile = Robolectric.buildActivity(ProfileActivity::class.java).setup().get()
        TestSupport.waitUntil { ShadowDialog.getLatestDialog()?.isShowing == true }
        assertEquals("João Motorista", profile.findViewById<TextView>(R.id.driverNameText).text.toString())
        assertEquals("Prata", profile.findViewById<TextView>(R.id.driverVehicleColorValue).text.toString())
        // The rating is formatted for the locale, so a comma decimal separator becomes a dot
        // before comparing, e.g. "4,80" to "4.80".
        assertEquals("4.80", profile.findViewById<TextView>(R.id.ratingAverage).text.toString().replace(',', '.'))
        // The figure on screen must equal the back end's count of this driver's Corrida rows whose
        // status points at one of the two listed StatusCorrida ids. Pointers made with
        // createWithoutData match by objectId alone.
        assertEquals(ParseQuery.getQuery<ParseObject>("Corrida").whereEqualTo("taxista", driverRow())
                .whereContainedIn("status", listOf("status0009", "status0010").map { ParseObject.createWithoutData("StatusCorrida", it) })
                .count().toString(), profile.findViewById<TextView>(R.id.finishedRidesValue).text.toString())
        val dialog = latestAlert()
        // Only the gender was removed, so the vehicle-color part of the dialog must stay hidden.
        assertEquals(View.GONE, dialog.findViewById<View>(R.id.dialog_fill_missing_informations_vehicle_color_container)!!.visibility)
        dialog.findViewById<Spinner>(R.id.dialog_fill_missing_informations_gender)!!.setSelection(1)
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // The save runs off the main thread, so the test waits for the label to change before it
        // reads genero from the row.
        TestSupport.waitUntil { profile.findViewById<TextView>(R.id.driverGenderValue).text.toString() == "Feminino" }
        assertEquals("Feminino", driverRow().getString("genero"))

        // Stores one local notification, so that the logout can be seen emptying the table through
        // the count of zero below.
        AppRoomDatabase.get(profile).notificationDao().insert(Notification("t", "m", 1L, 9))
        profile.findViewById<View>(R.id.moreProfileButton).performClick()
        // No menu is drawn, so the popup's item listener is called directly through its shadow
        // with the logout item.
        val menu = ShadowPopupMenu.getLatestPopupMenu()
        shadowOf(menu).onMenuItemClickListener.onMenuItemClick(menu.menu.findItem(R.id.logoutMenuProfile))
        // Lets the confirmation dialog opened by the menu item show before latestAlert reads it.
        ShadowLooper.idleMainLooper()
        latestAlert().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // peekNextStartedActivity waits without using up the intent, which the next line then
        // takes.
        TestSupport.waitUntil { shadowOf(profile).peekNextStartedActivity() != null }
        assertEquals(SplashActivity::class.java.name, shadowOf(profile).nextStartedActivity.component!!.className)
        assertNull(ParseUser.getCurrentUser())
        assertFalse(SessionManager.getInstance().isActive())
        assertEquals(0L, AppRoomDatabase.get(profile).notificationDao().count())
        // as when the logout fails: the header buttons come back and the progress goes
        profile.showLogOutError()
        // Advances the main looper clock by two seconds, so any work posted with a delay up to
        // then runs before the views are checked.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS)
        assertEquals(View.GONE, profile.findViewById<View>(R.id.logOutProgressBar).visibility)
        // A width above one means the back button is shown at a usable size again.
        assertTrue(profile.findViewById<View>(R.id.backProfileButton).layoutParams.width > 1)
    }

    /**
     * The seeded methods are money on and debit off, with vouchers not offered. Checking debit and
     * saving must set debitMachine in metodos_pagamento while money stays true.
     */
    @Test
    fun paymentMethodsLoadEnabledAndAcceptedThenSave() {
        val screen = Robolectric.buildActivity(PaymentMethodActivity::class.java).setup().get()
        // The options container turns visible once the loaded methods are shown, so the checkbox
        // states are read only after the load.
        TestSupport.waitUntil { screen.findViewById<View>(R.id.paymentMethodOptionsContainer).visibility == View.VISIBLE }
        assertEquals(View.GONE, screen.findViewById<View>(R.id.voucherOptionContainer).visibility)
        val money = screen.findViewById<CheckBox>(R.id.moneyCheckbox)
        val debit = screen.findViewById<CheckBox>(R.id.debitMachineCheckbox)
        assertTrue(money.isChecked)
        assertFalse(debit.isChecked)
        debit.isChecked = true
        screen.findViewById<View>(R.id.paymentMethodOptionSaveBt).performClick()
        // Polls the row itself, because the save shows nothing on screen to wait for.
        TestSupport.waitUntil { driverRow().getJSONObject("metodos_pagamento")!!.getBoolean("debitMachine") }
        assertTrue(driverRow().getJSONObject("metodos_pagamento")!!.getBoolean("money"))
    }

    @Test
    fun creditsShowAmountLogAndRechargeAnswersUnpaid() {
        val credits = Robolectric.buildActivity(CreditsActivity::class.java).setup().get()
        val log = credits.findViewById<RecyclerView>(R.id.listCreditUsageLog)
        // Waits until the log has rows; the amount and the rows are read after that.
        TestSupport.waitUntil { (log.adapter?.itemCount ?: 0) > 0 }
        assertEquals("51.00", credits.findViewById<TextView>(R.id.creditsAmountValue).text.toString().replace(',', '.'))
        // The list must hold exactly one row per LogCreditos entry that points at this driver.
        assertEquals(ParseQuery.getQuery<ParseObject>("LogCreditos").whereEqualTo("condutor", driverRow()).count(), log.adapter!!.itemCount)
        // A RecyclerView binds no view holders until it is measured and laid out. The 1000x2000
        // frame gives it room, because findViewHolderForAdapterPosition returns null for rows
        // outside the frame.
        log.measure(0, 0); log.layout(0, 0, 1000, 2000)
        val statuses = (0 until log.adapter!!.itemCount).map { log.findViewHolderForAdapterPosition(it)!!.itemView.findViewById<TextView>(R.id.creditsLogStatus).text.toString() }
        assertTrue(statuses.containsAll(listOf("Debitado", "Estornado")))

        // The in-app recharge path below depends on the credits service being on in the loaded
        // config, so that is asserted first.
        assertTrue(AppConfigHolder.getConfig().creditsService)
        credits.setupRechargeButton("") // an empty recharge link opens the in-app payment
        credits.findViewById<View>(R.id.rechargeCreditsButton).performClick()
        // nextStartedActivity takes the intent, so the payment activity is built with the same
        // extras the button sent.
        val intent = shadowOf(credits).nextStartedActivity
        assertEquals(DriverPaymentActivity::class.java.name, intent.component!!.className)
        val payment = Robolectric.buildActivity(DriverPaymentActivity::class.java, intent).setup().get()
        payment.findViewById<View>(R.id.driverPaymentButton).performClick()
        // The back end refuses this payment, so the screen reports it as not approved and the
        // driver's creditos stay at 51.
        assertEquals("Pagamento não aprovado", payment.findViewById<TextView>(R.id.driverPaymentResult).text.toString())
        assertEquals(51.0, driverRow().getDouble("creditos"), 0.0)
    }

    @Test
    fun notificationsNewestFirstEmptyStateAndDetailMarkedRead() {
        val app = RuntimeEnvironment.getApplication()
        val dao = AppRoomDatabase.get(app).notificationDao()
        // Built before any insert: with an empty table the empty-list warning must be visible.
        val empty = Robolectric.buildActivity(NotificationHistoryActivity::class.java).setup().get()
        assertEquals(View.VISIBLE, empty.findViewById<View>(R.id.emptyNotificationListWarning).visibility)

        // Two rows with timestamps 1000 and 2000. The list must show the 2000 row, "Nova", at
        // position 0, newest first.
        dao.insert(Notification("Antiga", "primeira", 1000L, 9))
        dao.insert(Notification("Nova", "segunda", 2000L, 9))
        val list = Robolectric.buildActivity(NotificationHistoryActivity::class.java).setup().get()
        val rows = list.findViewById<RecyclerView>(R.id.notificationList)
        rows.measure(0, 0); rows.layout(0, 0, 1000, 2000)
        assertEquals(2, rows.adapter!!.itemCount)
        assertEquals("Nova", rows.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<TextView>(R.id.notificationTitle).text.toString())

        // newIntent with a message opens the history straight on that notification's detail
        // fragment, which the wait looks for with its view created.
        val opened = Robolectric.buildActivity(NotificationHistoryActivity::class.java,
                NotificationHistoryActivity.newIntent(app, "primeira")).setup().get()
        TestSupport.waitUntil { opened.supportFragmentManager.fragments.any { it is NotificationDetailFragment && it.view != null } }
        assertEquals("primeira", opened.findViewById<TextView>(R.id.notificationDetailMessage).text.toString())
        // Opening "primeira" marks only that row as read (1), while "segunda" stays 0. The DAO
        // returns the rows newest first.
        assertEquals(listOf("segunda" to 0, "primeira" to 1), dao.getAllNotifications().map { it.message to it.wasRead })
    }
}
