/*
 * Drives the push service by hand: each test resets the ride slots on RideManager, builds the
 * service under Robolectric and feeds it RemoteMessage data maps through push. Results come back
 * through the shadow application, the shadowed NotificationManager, the Room notification table
 * and the Taxista row on the server. A push can take effect after onMessageReceived returns, so
 * started activities, posted notifications and the saved token are polled with
 * TestSupport.waitUntil instead of asserted at once. The cases are a passenger cancel of the
 * pending request versus the current ride, a title and body message that needs a signed-in driver,
 * and a token that arrives before and after a session exists.
 */
package com.quaderio.services

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import com.google.firebase.messaging.RemoteMessage
import com.mobapps.driver.gocar.R
import com.parse.ParseObject
import com.parse.ParseQuery
import com.parse.ParseUser
import com.quaderio.MobAppsApplication
import com.quaderio.TestSupport
import com.quaderio.core.RideManager
import com.quaderio.data.ParseRide
import com.quaderio.data.db.AppRoomDatabase
import com.quaderio.data.get
import com.quaderio.ui.notification.NotificationHistoryActivity
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Each push kind, delivered to the push service as Firebase delivers it. */
@RunWith(RobolectricTestRunner::class)
class NotificationServiceTest {
    /**
     * The getter asks RuntimeEnvironment on every read, so it always gives the application of the
     * test that is running.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    private lateinit var service: NotificationService

    @Before
    fun setUp() {
        TestSupport.reseed()
        TestSupport.signInDriver()
        // RideManager is an object, so both ride slots survive from one test to the next; clearing
        // them means each test starts with no current ride and no pending request.
        RideManager.currentRide = null
        RideManager.currentRequest = null
        // create() runs the service's onCreate, so push can call onMessageReceived on a ready
        // instance.
        service = Robolectric.buildService(NotificationService::class.java).create().get()
    }

    /**
     * The pairs become the data map of a RemoteMessage, which is the form every push takes in
     * these tests; the string is only the builder's destination.
     */
    private fun push(vararg data: Pair<String, String>) =
        service.onMessageReceived(RemoteMessage.Builder("driver@fcm").setData(mapOf(*data)).build())

    private fun startedActivity(): Intent {
        var intent: Intent? = null
        // nextStartedActivity removes the entry it returns, so each call gets a new intent, and
        // the loop runs until the service has started one.
        TestSupport.waitUntil { intent = shadowOf(app).nextStartedActivity; intent != null }
        return intent!!
    }

    /**
     * All notifications posted so far, as the Robolectric shadow of the system NotificationManager
     * records them.
     */
    private fun notifications(): List<Notification> =
        shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).allNotifications

    @Test
    fun canceledByPassengerPushNotifiesASecondRideAndOpensTheCanceledScreenForTheCurrentOne() {
        val canceled = ParseRide.Status.CanceledByClient().objectId
        // corrida0001 is the ride under way and corrida0900 the pending request, so the first
        // cancel targets the request only.
        RideManager.currentRide = runBlocking { ParseRide.get("corrida0001") }
        RideManager.currentRequest = runBlocking { ParseRide.get("corrida0900") }
        push("rideId" to "corrida0900", "status" to canceled)
        TestSupport.waitUntil { notifications().isNotEmpty() }
        // Cancelling only the request posts a notification with the second-ride text.
        assertEquals(app.getString(R.string.notification_second_ride_canceled_text),
            notifications()[0].extras.getString(Notification.EXTRA_TEXT))
        assertNull(RideManager.currentRequest)
        // Null means the request's cancel started no activity, so the ride under way keeps its
        // screen.
        assertNull(shadowOf(app).nextStartedActivity)

        // The same status for the current ride opens a screen with the rideCanceled flag set and
        // clears currentRide.
        push("rideId" to "corrida0001", "status" to canceled)
        assertTrue(startedActivity().getBooleanExtra("rideCanceled", false))
        assertNull(RideManager.currentRide)
    }

    @Test
    fun plainPushIsStoredAndShownOnlyForASignedInDriver() {
        // The nanoTime suffix makes the message unique, so stored ignores rows that earlier runs
        // left in the Room database.
        val text = "Aviso ${System.nanoTime()}"
        val stored = { AppRoomDatabase.get().notificationDao().getAllNotifications().filter { it.message == text } }
        // With nobody signed in, the first push must store nothing.
        ParseUser.logOut()
        push("title" to "Central", "body" to text)
        assertTrue(stored().isEmpty())

        TestSupport.signInDriver()
        push("title" to "Central", "body" to text)
        // single() fails on zero rows or on several, so exactly one row was stored, and it came
        // from the signed-in push.
        assertEquals("Central", stored().single().title)
        val shown = notifications().single()
        assertEquals(text, shown.extras.getString(Notification.EXTRA_TEXT))
        // savedIntent is the Intent inside the notification's PendingIntent, which is what a tap
        // would open.
        val opens = shadowOf(shown.contentIntent).savedIntent
        assertEquals(NotificationHistoryActivity::class.java.name, opens.component!!.className)
        assertEquals(text, opens.getStringExtra("alert"))
    }

    @Test
    fun newTokenIsSavedForTheDriverEvenBeforeItIsLoaded() {
        // Reads the pushToken column fresh from the server's driver0001 row on every call.
        val pushToken = { ParseQuery.getQuery<ParseObject>("Taxista").get("driver0001").getString("pushToken") }
        val early = "token-early-${System.nanoTime()}"
        MobAppsApplication.clearSession()
        service.onNewToken(early)
        TestSupport.signInDriver()
        // The early token only shows up on the row once the driver signs in, so the token has to
        // outlast the empty session.
        TestSupport.waitUntil { pushToken() == early }

        val next = "token-${System.nanoTime()}"
        // A token that arrives with the driver signed in is saved too; it has its own nanoTime
        // suffix, so the wait cannot pass on the old value.
        service.onNewToken(next)
        TestSupport.waitUntil { pushToken() == next }
    }
}
