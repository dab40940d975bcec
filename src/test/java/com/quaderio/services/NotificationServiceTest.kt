package com.quaderio.services

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import com.google.firebase.messaging.RemoteMessage
import com.mobapps.driver.gocar.R
import com.parse.Parse
import com.parse.ParseObject
import com.parse.ParseQuery
import com.parse.ParseUser
import com.quaderio.MobAppsApplication
import com.quaderio.TestSupport
import com.quaderio.core.AppPreferences
import com.quaderio.core.Driver
import com.quaderio.core.LocationService
import com.quaderio.core.RideManager
import com.quaderio.data.ParseRide
import com.quaderio.data.db.AppRoomDatabase
import com.quaderio.data.get
import com.quaderio.ui.main.MainActivity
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

/** J18: each push kind, delivered to the push service as Firebase delivers it. */
@RunWith(RobolectricTestRunner::class)
class NotificationServiceTest {
    private val app get() = RuntimeEnvironment.getApplication()
    private lateinit var service: NotificationService

    @Before
    fun setUp() {
        TestSupport.reseed()
        TestSupport.signInDriver()
        RideManager.currentRide = null
        RideManager.currentRequest = null
        service = Robolectric.buildService(NotificationService::class.java).create().get()
    }

    private fun push(vararg data: Pair<String, String>) =
        service.onMessageReceived(RemoteMessage.Builder("driver@fcm").setData(mapOf(*data)).build())

    private fun startedActivity(): Intent {
        var intent: Intent? = null
        TestSupport.waitUntil { intent = shadowOf(app).nextStartedActivity; intent != null }
        return intent!!
    }

    private fun notifications(): List<Notification> =
        shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).allNotifications

    @Test
    fun newRequestPushOpensTheRequestScreen() {
        runBlocking { Driver.switchStatus() }
        val manager = Parse.getApplicationContext().getSystemService(Context.LOCATION_SERVICE) as LocationManager
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        val fix = { lat: Double, lng: Double ->
            shadowOf(manager).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
                latitude = lat; longitude = lng; time = System.currentTimeMillis()
            })
        }
        // Last tracked in another city; the newest fix, near the request's origin, decides.
        val tracking = object : LocationService.RideListener {}
        LocationService.addListener(tracking)
        fix(-22.9068, -43.1729)
        shadowOf(Looper.getMainLooper()).idle()
        LocationService.removeListener(tracking)
        fix(-23.5620, -46.6550)
        push("rideId" to "corrida0900", "status" to ParseRide.Status.NewRequest().objectId)
        assertEquals(MainActivity::class.java.name, startedActivity().component!!.className)
        assertEquals("corrida0900", RideManager.currentRequest!!.id)
        TestSupport.waitUntil { AppPreferences.getInstance().getRide("currentRequest")?.rideId == "corrida0900" }
    }

    @Test
    fun canceledByPassengerPushNotifiesASecondRideAndOpensTheCanceledScreenForTheCurrentOne() {
        val canceled = ParseRide.Status.CanceledByClient().objectId
        RideManager.currentRide = runBlocking { ParseRide.get("corrida0001") }
        RideManager.currentRequest = runBlocking { ParseRide.get("corrida0900") }
        push("rideId" to "corrida0900", "status" to canceled)
        TestSupport.waitUntil { notifications().isNotEmpty() }
        assertEquals(app.getString(R.string.notification_second_ride_canceled_text),
            notifications()[0].extras.getString(Notification.EXTRA_TEXT))
        assertNull(RideManager.currentRequest)
        assertNull(shadowOf(app).nextStartedActivity)

        push("rideId" to "corrida0001", "status" to canceled)
        assertTrue(startedActivity().getBooleanExtra("rideCanceled", false))
        assertNull(RideManager.currentRide)
    }

    @Test
    fun plainPushIsStoredAndShownOnlyForASignedInDriver() {
        val text = "Aviso ${System.nanoTime()}"
        val stored = { AppRoomDatabase.get().notificationDao().getAllNotifications().filter { it.message == text } }
        ParseUser.logOut()
        push("title" to "Central", "body" to text)
        assertTrue(stored().isEmpty())

        TestSupport.signInDriver()
        push("title" to "Central", "body" to text)
        assertEquals("Central", stored().single().title)
        val shown = notifications().single()
        assertEquals(text, shown.extras.getString(Notification.EXTRA_TEXT))
        val opens = shadowOf(shown.contentIntent).savedIntent
        assertEquals(NotificationHistoryActivity::class.java.name, opens.component!!.className)
        assertEquals(text, opens.getStringExtra("alert"))
    }

    @Test
    fun forceUpdatePushStoresTheVersion() {
        push("action" to "forceUpdate", "versionCode" to "250", "intensity" to "high")
        assertEquals(250, AppPreferences.getInstance().getForceUpdateVersion())
        assertEquals("high", AppPreferences.getInstance().getForceUpdateIntensity())
        // The update screen opens only over the app; in the background it waits for the next start.
        assertEquals(MobAppsApplication.isInForeground(), shadowOf(app).nextStartedActivity != null)
    }

    @Test
    fun newTokenIsSavedForTheDriverEvenBeforeItIsLoaded() {
        val pushToken = { ParseQuery.getQuery<ParseObject>("Taxista").get("driver0001").getString("pushToken") }
        val early = "token-early-${System.nanoTime()}"
        MobAppsApplication.clearSession()
        service.onNewToken(early)
        TestSupport.signInDriver()
        TestSupport.waitUntil { pushToken() == early }

        val next = "token-${System.nanoTime()}"
        service.onNewToken(next)
        TestSupport.waitUntil { pushToken() == next }
    }
}
