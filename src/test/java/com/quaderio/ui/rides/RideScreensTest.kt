/*
 * Runs the ride screens of MainActivity against server row corrida0900 under Robolectric. The
 * cases are a pushed request accepted by swipe, a refusal for lack of credits, a countdown that
 * runs out, the full ride from arrival to rating, a price from the offline script, the driver's
 * cancel and the passenger's. Each test signs in a driver and either puts the ride in
 * RideManager.currentRequest or accepts it with saveAccept. It then builds MainActivity and waits
 * for the fragment in mainContainer. await moves the main looper's clock forward in 100 ms steps
 * so countdowns and delayed steps run, and swipe idles 2.5 s first. Outcomes are checked on the
 * server row read over REST, not through Parse queries.
 */
package com.quaderio.ui.rides

import android.Manifest
import android.app.AlertDialog
import android.app.Application
import android.content.Context
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.RatingBar
import android.widget.TextView
import com.google.android.material.textfield.TextInputLayout
import com.google.firebase.messaging.RemoteMessage
import com.mobapps.driver.gocar.BuildConfig
import com.mobapps.driver.gocar.R
import com.parse.Parse
import com.parse.ParseObject
import com.quaderio.TestSupport
import com.quaderio.core.AppPreferences
import com.quaderio.core.Driver
import com.quaderio.core.LocationService
import com.quaderio.core.RideManager
import com.quaderio.core.SessionManager
import com.quaderio.data.ParseRide
import com.quaderio.data.get
import com.quaderio.services.NotificationService
import com.quaderio.ui.home.HomeFragment
import com.quaderio.ui.main.MainActivity
import com.quaderio.ui.request.RideRequestFragment
import com.quaderio.ui.request.RideRequestPresenter
import com.quaderio.ui.ridecancel.RideCancelFragment
import com.quaderio.ui.ridecancel.RideCanceledFragment
import com.quaderio.ui.rideinprogress.RideInProgressFragment
import `in`.shadowfax.proswipebutton.ProSwipeButton
import kotlinx.coroutines.runBlocking
import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import org.json.JSONObject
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
import org.robolectric.shadows.ShadowAlertDialog
import java.text.NumberFormat
import java.time.Duration

/** The request, the ride in progress, the driver's cancel and the passenger's, on corrida0900. */
@RunWith(RobolectricTestRunner::class)
class RideScreensTest {
    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        TestSupport.reseed()
        // Parse keeps one copy of a row per JVM: drop a previous test's unsaved changes (price).
        ParseObject.createWithoutData("Corrida", "corrida0900").revert()
        RideManager.currentRide = null
        RideManager.currentRequest = null
        // pendingForm is cleared too, because the timeout test checks that a rejected request sets
        // it.
        RideManager.pendingForm = null
    }

    /** Runs the main looper and its clock (delays, countdowns) until [condition] holds. */
    private fun await(condition: () -> Boolean) = TestSupport.waitUntil(30) {
        // Each poll moves the paused looper's clock by 100 ms, so a wait on a three-second timer
        // takes about thirty polls; 30 is the limit handed to waitUntil.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); condition()
    }

    private fun fixAt(lat: Double, lng: Double) {
        // LocationService reads the context Parse kept (the first test's application).
        val context = Parse.getApplicationContext() as Application
        // Permission, an enabled GPS provider and the simulated fix all go on that context's
        // LocationManager, so LocationService can receive the location.
        shadowOf(context).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val manager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        shadowOf(manager).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            // The fix is stamped with the current time, so it counts as the newest one.
            latitude = lat; longitude = lng; time = System.currentTimeMillis()
        })
    }

    private fun fixNearOrigin() = fixAt(-23.5620, -46.6550)

    /**
     * Defaults to the plain main intent; the push tests pass the intent the service started
     * instead.
     */
    private fun main(intent: Intent = MainActivity.newIntent(app)) =
        Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()

    private fun screen(activity: MainActivity) = activity.supportFragmentManager.findFragmentById(R.id.mainContainer)

    private inline fun <reified T> shown(activity: MainActivity): View {
        // Waits for the view as well, because a fragment can be in the container before its view
        // exists; requireView below then cannot throw.
        await { screen(activity) is T && screen(activity)!!.view != null }
        return screen(activity)!!.requireView()
    }

    private fun View.text(id: Int) = findViewById<TextView>(id).text.toString()

    /**
     * A request builder for the Parse REST API with the application id and client key headers
     * already set; callers add the method and build it.
     */
    private fun rest(path: String) = Request.Builder().url(BuildConfig.SERVER_URL.trimEnd('/') + "/" + path)
        .header("X-Parse-Application-Id", BuildConfig.PARSE_APPLICATION_ID)
        .header("X-Parse-Client-Key", BuildConfig.PARSE_CLIENT_KEY)

    /**
     * The row as the server has it. Read over REST: a Parse query would merge an answer that left
     * the server before the app's last save into the app's own copy of the ride.
     */
    private fun ride() = JSONObject(OkHttpClient().newCall(rest("classes/Corrida/corrida0900").build()).execute().body()!!.string())

    /**
     * Returns the objectId of a pointer field, such as status or taxista, from the REST JSON.
     */
    private fun JSONObject.pointer(key: String) = getJSONObject(key).getString("objectId")

    /**
     * Polls the server row until its status pointer matches, and every poll also moves the looper
     * on through await.
     */
    private fun awaitStatus(status: ParseRide.Status) = await { ride().pointer("status") == status.objectId }

    private fun request(phone: String = TestSupport.DRIVER_PHONE) {
        TestSupport.signInDriver(phone)
        // Loads corrida0900 as the pending request, the same state a push leaves behind.
        RideManager.currentRequest = runBlocking { ParseRide.get("corrida0900") }
    }

    private fun acceptedRide(): MainActivity {
        request()
        fixNearOrigin()
        // saveAccept has to succeed here, because every later step expects the ride to be accepted
        // on the server.
        assertEquals(ParseRide.SaveResult.SUCCESS, runBlocking { RideManager.saveAccept() })
        return main()
    }

    /** The swipe completes once the button is armed again (a second after its last result). */
    private fun swipe(view: View, id: Int = R.id.btnRideInProgressNextAction) {
        // 2.5 s is well past the one second the button waits before it is armed again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500))
        view.findViewById<ProSwipeButton>(id).performClick()
    }

    private fun awaitButton(view: View, text: Int) = awaitButton({ view }, text)

    /**
     * The lambda form looks up the screen again on every poll, since the main screen may have
     * replaced the fragment.
     */
    private fun awaitButton(view: () -> View, text: Int) =
        await { view().findViewById<ProSwipeButton>(R.id.btnRideInProgressNextAction).text == app.getString(text) }

    /**
     * The cast keeps the result nullable; null means no dialog has been shown yet.
     */
    private fun dialog() = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog?

    private fun money(value: Double) = NumberFormat.getCurrencyInstance().format(value)

    @Test
    fun pushedRequestShowsWithCountdownAndSwipeAcceptsIt() {
        TestSupport.signInDriver()
        // Switches the signed-in driver's status before the request arrives.
        runBlocking { Driver.switchStatus() }
        // Last tracked in another city; the newest fix, near the request's origin, decides.
        val tracking = object : LocationService.RideListener {}
        // The listener is registered only around the distant fix so that fix gets tracked, and the
        // idle delivers it before the listener is removed.
        LocationService.addListener(tracking)
        fixAt(-22.9068, -43.1729)
        shadowOf(Looper.getMainLooper()).idle()
        LocationService.removeListener(tracking)
        fixNearOrigin()
        val service = Robolectric.buildService(NotificationService::class.java).create().get()
        service.onMessageReceived(RemoteMessage.Builder("driver@fcm").setData(mapOf(
            "rideId" to "corrida0900", "status" to ParseRide.Status.NewRequest().objectId)).build())
        var intent: Intent? = null
        TestSupport.waitUntil { intent = shadowOf(app).nextStartedActivity; intent != null }
        // The service fills currentRequest in the background, so the test waits for it before
        // building the screen from the intent.
        TestSupport.waitUntil { RideManager.currentRequest?.id == "corrida0900" }
        val activity = main(intent!!)
        val view = shown<RideRequestFragment>(activity)
        await { view.text(R.id.rideOrigin) == "Avenida Paulista, Bela Vista" }
        assertEquals(money(21.9), view.text(R.id.ridePaymentValue))
        assertEquals("Rua Augusta, Consolação", view.text(R.id.rideDestination))
        assertEquals("Dinheiro", view.text(R.id.ridePaymentMethod))
        val timer = view.findViewById<ProgressBar>(R.id.timerProgress)
        val before = timer.progress
        // Three seconds of looper time must lower the countdown bar without emptying it; on
        // failure the message prints both values.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        assertTrue("$before -> ${timer.progress}", timer.progress in 1 until before)

        swipe(view, R.id.btnAcceptRide)
        shown<RideInProgressFragment>(activity)
        // Accepting writes this driver into the taxista pointer and moves the status to Accepted
        // on the server.
        assertEquals("driver0001", ride().pointer("taxista"))
        assertEquals(ParseRide.Status.Accepted().objectId, ride().pointer("status"))
    }

    @Test
    fun driverWithoutCreditsGetsTheNoCreditsError() {
        // The driver behind this phone has no credits, so the accept swipe is refused with the
        // error dialog.
        request("11999990002")
        val activity = main()
        swipe(shown<RideRequestFragment>(activity), R.id.btnAcceptRide)
        await { dialog()?.isShowing == true }
        assertEquals(app.getString(R.string.fragment_ride_request_accept_no_credits_error_message),
            shadowOf(dialog()).message.toString())
        // After the error the screen goes back to the home, and the row on the server stays a new
        // request.
        shown<HomeFragment>(activity)
        assertEquals(ParseRide.Status.NewRequest().objectId, ride().pointer("status"))
    }

    @Test
    fun countdownRunningOutRejectsTheRequest() {
        request()
        // No text for the origin, and the geocoder knows no address there.
        RideManager.currentRequest!!.addressOriginText = ""
        val activity = main()
        val view = shown<RideRequestFragment>(activity)
        await { view.text(R.id.rideOrigin) == RideRequestPresenter.ADDRESS_INVALID }
        // Sixteen seconds of looper time runs the countdown out, which rejects the request without
        // any swipe.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(16))
        shown<HomeFragment>(activity)
        assertNull(RideManager.currentRequest)
        // The rejected request stays in pendingForm under the same id.
        assertEquals("corrida0900", RideManager.pendingForm?.id)
    }

    @Test
    fun acceptedRideStepsToCloudPricePaymentRatingAndComment() {
        // Earnings are read before the ride, so the last check can add exactly this ride's total.
        val earned = AppPreferences.getInstance().getTodayEarnings()
        val activity = acceptedRide()
        // The screen as it is now: the main screen may have put up a new ride screen meanwhile.
        val view = { shown<RideInProgressFragment>(activity) }
        await { view().text(R.id.clientNameTextView) == "Maria Souza" }
        // The screen's first load of the ride (initRideInfo) may still be on its way back.
        repeat(30) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); Thread.sleep(100) }
        swipe(view())
        await { dialog()?.isShowing == true }
        // The first swipe asks to confirm arrival at the origin, and confirming moves the row to
        // WaitingClient.
        assertEquals(app.getString(R.string.msg_confirma_chegada_origem), shadowOf(dialog()).message.toString())
        dialog()!!.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        awaitStatus(ParseRide.Status.WaitingClient())
        awaitButton(view, R.string.bt_iniciar_corrida)
        // The second swipe starts the ride, and the third finishes it and asks for the price.
        swipe(view())
        awaitStatus(ParseRide.Status.Started())
        awaitButton(view, R.string.activity_finalizar_corrida)
        swipe(view())
        awaitStatus(ParseRide.Status.ConfirmPriceLocal())
        // Tarifa tarifa00001 (cidade0001, servico0001): the minimum, 10.00, for a ride of no length.
        await { view().findViewById<View>(R.id.ridePaymentInfoContainer).visibility == View.VISIBLE }
        // The fare is shown as currency before the confirm swipe.
        assertEquals(money(10.0), view().text(R.id.rideFinalValueTextView))
        awaitButton(view, R.string.confirm)
        swipe(view())
        awaitStatus(ParseRide.Status.Completed())
        // The confirm swipe completes the ride and saves the shown price as total.
        assertEquals(10.0, ride().getDouble("total"), 0.001)
        await { view().findViewById<View>(R.id.rateClientFormContainer).visibility == View.VISIBLE }
        // The rating and comment are set straight on the views, and the last swipe saves them as
        // avaliacao_passageiro and comentario_taxista.
        view().findViewById<RatingBar>(R.id.rateClientRatingBar).rating = 4f
        view().findViewById<EditText>(R.id.rateClientCommentInput).setText("Cliente pontual")
        swipe(view())
        awaitStatus(ParseRide.Status.Rated())
        assertEquals(4.0, ride().getDouble("avaliacao_passageiro"), 0.001)
        assertEquals("Cliente pontual", ride().getString("comentario_taxista"))
        // The home shows the day's earnings with this ride's total added.
        await { shown<HomeFragment>(activity).text(R.id.todayEarningsText) == money(earned + 10.0) }
    }

    @Test
    fun priceComesFromTheOfflineScriptWhenTheCloudRefuses() {
        request()
        fixNearOrigin()
        runBlocking {
            RideManager.saveAccept()
            // The accept and three status steps are saved before any screen exists, which leaves
            // the ride at the step where the screen offers to finish it.
            repeat(3) { RideManager.saveNextStatus() }
        }
        // cidade0002 has no Tarifa: calculatePriceNew fails for the driver's city.
        val session = SessionManager.getInstance()
        // Keeps the signed-in driver's instance so the finally block can put it back.
        val driver = session.loadSession().instance
        // An unsaved Taxista whose cidade points at cidade0002 stands in as the session driver, so
        // the price is requested for that city.
        session.instance = ParseObject.create("Taxista").apply { put("cidade", ParseObject.createWithoutData("Cidade", "cidade0002")) }
        try {
            val activity = main()
            val view = shown<RideInProgressFragment>(activity)
            awaitButton(view, R.string.activity_finalizar_corrida)
            swipe(view)
            awaitStatus(ParseRide.Status.ConfirmPriceLocal())
            await { view.findViewById<View>(R.id.ridePaymentInfoContainer).visibility == View.VISIBLE }
            assertEquals(money(OFFLINE_PRICE), view.text(R.id.rideFinalValueTextView))
        } finally {
            // The instance is restored even when an assertion fails, so later tests run with the
            // real driver.
            session.instance = driver
        }
    }

    @Test
    fun cancelNeedsAReasonAndThenCancelsTheRide() {
        val activity = acceptedRide()
        val ridingView = shown<RideInProgressFragment>(activity)
        val riding = screen(activity) as RideInProgressFragment
        // The ride screen's presenter is registered as a connectivity listener while it shows; the
        // last assertion checks that it is gone once the home returns.
        assertTrue(riding.presenter in TestSupport.connectivityListeners())
        ridingView.findViewById<View>(R.id.btnMoreInfo).performClick()
        // The first item of the more-info dialog opens the cancel screen.
        shadowOf(dialog()).clickOnItem(0)
        val view = shown<RideCancelFragment>(activity)
        // Without a reason, the confirm only sets an error on the input layout, and the row stays
        // Accepted.
        view.findViewById<View>(R.id.btnConfirmCancel).performClick()
        await { view.findViewById<TextInputLayout>(R.id.cancelReasonLayout).error != null }
        assertEquals(app.getString(R.string.ride_cancel_reason_required), view.findViewById<TextInputLayout>(R.id.cancelReasonLayout).error.toString())
        assertEquals(ParseRide.Status.Accepted().objectId, ride().pointer("status"))

        view.findViewById<EditText>(R.id.cancelReasonInput).setText("Pneu furado")
        // With a reason filled in, the ride moves to CanceledByDriver and the reason is saved in
        // motivo_cancelamento.
        view.findViewById<View>(R.id.btnConfirmCancel).performClick()
        awaitStatus(ParseRide.Status.CanceledByDriver())
        assertEquals("Pneu furado", ride().getString("motivo_cancelamento"))
        shown<HomeFragment>(activity)
        assertFalse(riding.presenter in TestSupport.connectivityListeners())
    }

    @Test
    fun canceledByPassengerPushOpensTheCanceledScreen() {
        request()
        runBlocking { RideManager.saveAccept() }
        val canceled = ParseRide.Status.CanceledByClient()
        // The passenger's app cancels on the server (not through this app's copy of the row).
        val body = RequestBody.create(MediaType.parse("application/json"),
            "{\"status\":{\"__type\":\"Pointer\",\"className\":\"StatusCorrida\",\"objectId\":\"${canceled.objectId}\"}}")
        // Parse REST takes a pointer as __type, className and objectId, and use closes the
        // response after the success check.
        val put = rest("classes/Corrida/corrida0900").put(body).build()
        assertTrue(OkHttpClient().newCall(put).execute().use { it.isSuccessful })
        val service = Robolectric.buildService(NotificationService::class.java).create().get()
        // Drops activities started earlier, so the next one popped is the one from the push.
        shadowOf(app).clearNextStartedActivities()
        service.onMessageReceived(RemoteMessage.Builder("driver@fcm").setData(mapOf(
            "rideId" to "corrida0900", "status" to canceled.objectId)).build())
        var intent: Intent? = null
        TestSupport.waitUntil { intent = shadowOf(app).nextStartedActivity; intent != null }
        val activity = main(intent!!)
        // OK on the canceled screen clears currentRide and goes back to the home.
        shown<RideCanceledFragment>(activity).findViewById<View>(R.id.btnCanceledOk).performClick()
        assertNull(RideManager.currentRide)
        shown<HomeFragment>(activity)
    }

    companion object {
        /** Servico servico0001's own fares (the script's), minimum 8.00, for a ride of no length. */
        const val OFFLINE_PRICE = 8.0
    }
}
