/*
 * Drives MainActivity's taximeter against the seeded back end. A ride starts from the home
 * screen's button and start dialog, and destination searches go through SimpleSearchActivity,
 * whose result is handed back by hand. The final price is worked out from track points written
 * straight into the Room database. The device position is set through the shadow LocationManager
 * after LocationService's cached fix is cleared. Each test signs the driver in with the ride state
 * cleared. Afterwards it deletes its ride row and track logs and reseeds the back end, which also
 * restores the fare one test deletes.
 */
package com.quaderio.ui.taximeter

import android.Manifest
import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.google.android.material.textfield.TextInputLayout
import com.mobapps.driver.gocar.R
import com.parse.Parse
import com.parse.ParseGeoPoint
import com.parse.ParseObject
import com.parse.ParseQuery
import com.quaderio.TestSupport
import com.quaderio.core.LocationService
import com.quaderio.core.RideManager
import com.quaderio.data.ParseRide
import com.quaderio.data.db.AppRoomDatabase
import com.quaderio.data.db.models.Track
import com.quaderio.ui.home.HomeFragment
import com.quaderio.ui.main.MainActivity
import com.quaderio.ui.search.SimpleSearchActivity
import org.junit.After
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
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.text.NumberFormat
import java.time.Duration

/** The taximeter inside MainActivity, against the stand-in (CorridaOffline, Servico and Tarifa fares, Endereco). */
@RunWith(RobolectricTestRunner::class)
class TaximeterTest {
    /**
     * These points match seeded Endereco rows, so searches that resolve to them can be compared
     * with these coordinates.
     */
    private val se = ParseGeoPoint(-23.5503, -46.6340) // Praça da Sé (Endereco endereco0003)
    private val paulista = ParseGeoPoint(-23.5649, -46.6519) // endereco0001
    /**
     * The currency format of the default locale, as the screens are expected to use it to show
     * prices.
     */
    private val money = NumberFormat.getCurrencyInstance()
    private lateinit var controller: ActivityController<MainActivity>
    private val main get() = controller.get()
    /**
     * Set by startRide so that cleanUp can delete this ride's rows; it stays null if the ride
     * never started.
     */
    private var rideId: String? = null

    @Before
    fun setUp() {
        TestSupport.signInDriver()
        // Clears the ride and request singletons, because a ride left from an earlier test would
        // change the taximeter's state.
        RideManager.currentRide = null
        RideManager.currentRequest = null
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.POST_NOTIFICATIONS)
    }

    @After
    fun cleanUp() {
        // TrackLog rows are deleted before the CorridaOffline row that their raceId points to.
        rideId?.let { id ->
            ParseQuery.getQuery<ParseObject>("TrackLog").whereEqualTo("raceId", id).find().forEach { it.delete() }
            ParseObject.createWithoutData("CorridaOffline", id).delete()
        }
        RideManager.currentRide = null
        // Reseeding puts back any seeded rows a test deleted or changed.
        TestSupport.reseed()
    }

    /** The device's last position (none: null); LocationService reads Parse's context's manager. */
    private fun locateAt(point: ParseGeoPoint?) {
        // Clearing LocationService's cached "latest" fix makes it read the new last-known location
        // instead of reusing an earlier one.
        LocationService::class.java.getDeclaredField("latest").apply { isAccessible = true }.set(LocationService, null)
        val manager = shadowOf(Parse.getApplicationContext().getSystemService(Context.LOCATION_SERVICE) as LocationManager)
        manager.setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        // A null point clears the GPS fix, so the ride has no end point.
        manager.setLastKnownLocation(LocationManager.GPS_PROVIDER, point?.let {
            Location(LocationManager.GPS_PROVIDER).apply { latitude = it.latitude; longitude = it.longitude; time = System.currentTimeMillis() }
        })
    }

    private fun newDialog(previous: Dialog?): AlertDialog {
        // Compared by identity with the previous dialog, so a dialog still showing from an earlier
        // step is not mistaken for the new one.
        TestSupport.waitUntil { ShadowDialog.getLatestDialog().let { it !== previous && it?.isShowing == true } }
        return ShadowDialog.getLatestDialog() as AlertDialog
    }

    private fun text(id: Int) = main.findViewById<TextView>(id).text.toString()

    private fun swipe() {
        // Idling two seconds first lets the swipe button reset its result icon before the next
        // swipe.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2)) // the swipe button's result icon resets
        main.findViewById<View>(R.id.taximeterSwipeBt).performClick()
    }

    /** Home's taximeter button, then the start dialog: credit card, the driver's service, client data typed bare. */
    private fun startRide(): ParseRide {
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        TestSupport.waitUntil { main.supportFragmentManager.findFragmentById(R.id.mainContainer) is HomeFragment }
        main.findViewById<View>(R.id.btnTaximeter).performClick()
        TestSupport.waitUntil { main.supportFragmentManager.findFragmentById(R.id.mainContainer) is TaximeterFragment }
        swipe()
        val dialog = newDialog(null)
        // Index 1 is expected to be credit card, saved as payment row "pagto00002"; index 0 is not
        // used.
        dialog.findViewById<Spinner>(R.id.paymentMethodSpinner)!!.setSelection(1)
        assertEquals("Carro", dialog.findViewById<Spinner>(R.id.serviceTypeSpinner)!!.selectedItem)
        dialog.findViewById<EditText>(R.id.clientName)!!.setText("Maria")
        dialog.findViewById<EditText>(R.id.clientPhoneNumber)!!.setText("11987654321")
        // The client fields are typed as bare digits, and the ride row is expected to store them
        // formatted.
        dialog.findViewById<EditText>(R.id.clientCpf)!!.setText("39053344705")
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // The ride counts as started only once RideManager holds it and the button reads "finish
        // ride".
        TestSupport.waitUntil { RideManager.currentRide != null && text(R.id.taximeterBtText) == main.getString(R.string.fragment_taximeter_finish_ride) }
        return RideManager.currentRide!!.also { rideId = it.getId() }
    }

    /** The search button, the search screen driven itself, its result handed back as Android does. */
    private fun search(text: String): Activity? {
        // Pausing and stopping first gives MainActivity the lifecycle it would have while another
        // activity covers it.
        controller.pause().stop()
        main.findViewById<View>(R.id.searchDestinyBt).performClick()
        // Nothing is started once the search limit is reached; that case takes the else branch and
        // returns null.
        val started = shadowOf(main).nextStartedActivityForResult
        var search: Activity? = null
        if (started != null) {
            // SimpleSearchActivity is built with the intent MainActivity sent, so it gets the same
            // extras.
            search = Robolectric.buildActivity(SimpleSearchActivity::class.java, started.intent).setup().get()
            search.findViewById<EditText>(R.id.searchInput).setText(text)
            search.findViewById<View>(R.id.searchBt).performClick()
            // The search either finishes with a result or shows its no-result message; the wait
            // ends on whichever comes first.
            TestSupport.waitUntil { search.isFinishing || search.findViewById<View>(R.id.searchMessage).visibility == View.VISIBLE }
            // Pressing back with no result leaves whatever result code the activity had, which the
            // receiveResult below still delivers.
            if (!search.isFinishing) search.onBackPressed() // nothing found: back to the taximeter
            controller.restart().start()
            // The result is delivered after restart and before resume, the order in which Android
            // returns a result to the caller.
            shadowOf(main).receiveResult(started.intent, shadowOf(search).resultCode, shadowOf(search).resultIntent)
        } else controller.restart().start()
        controller.resume()
        return search
    }

    private fun row(ride: ParseRide) = ParseQuery.getQuery<ParseObject>("CorridaOffline").get(ride.getId())

    @Test
    fun aTaximeterRideStartsGetsAnEstimateIsPricedFromItsTrackAndCloses() {
        locateAt(se)
        val ride = startRide()
        var saved = row(ride)
        // Status is compared by objectId with a ParseRide.Status instance.
        assertEquals(ParseRide.Status.Started().objectId, saved.getParseObject("status")!!.objectId)
        assertEquals("driver0001", saved.getParseObject("taxista")!!.objectId)
        assertEquals("pagto00002", saved.getParseObject("metodo_pagamento")!!.objectId)
        assertEquals("servico0001", saved.getParseObject("servico")!!.objectId)
        val client = saved.getJSONObject("dados_cliente")!!
        // Bare input is stored formatted: "11987654321" becomes "(11)98765-4321" and "39053344705"
        // becomes "390.533.447-05".
        assertEquals(listOf("Maria", "(11)98765-4321", "390.533.447-05"), listOf("name", "phoneNumber", "cpf").map(client::getString))

        search("paulista")
        TestSupport.waitUntil { text(R.id.destinyAddressText) == "paulista" }
        saved = row(ride)
        val km = se.distanceInKilometersTo(paulista) // Servico servico0001: 4.50 + 2.10/km + 0.35/min at 30 km/h
        // km/30 hours times 60 is minutes at 30 km/h; if km were 2, the estimate would be 4.5 +
        // 4.2 + 4 × 0.35 = 10.1. The 0.011 delta allows for rounding to cents.
        assertEquals(4.5 + 2.1 * km + km / 30 * 60 * 0.35, saved.getDouble("valor_estimado"), 0.011)
        assertEquals(listOf(paulista.latitude, paulista.longitude), saved.getList<Number>("destino_estimado")!!.map { it.toDouble() })
        assertEquals(main.getString(R.string.fragment_taximeter_estimated, money.format(saved.getDouble("valor_estimado"))), text(R.id.estimatedPriceText))
        main.findViewById<View>(R.id.rideActionBt).performClick()
        var map: Intent? = null
        TestSupport.waitUntil { map = shadowOf(main).nextStartedActivity; map?.action == Intent.ACTION_VIEW }
        // The ride action button opens a geo: map intent with the destination coordinates as the
        // query.
        assertEquals("geo:0,0?q=${paulista.latitude},${paulista.longitude}", map!!.dataString)

        // The foreground service's track: Sé to Paulista in 10 minutes; Tarifa tarifa00001: 5.00 + 2.50/km + 0.40/min.
        val dao = AppRoomDatabase.get().trackDAO()
        // Two track points 600,000 ms apart, which is ten minutes, so the time charge is 10 × 0.40
        // = 4.00.
        val t0 = System.currentTimeMillis() - 600_000
        listOf(se to t0, paulista to t0 + 600_000).forEach { (p, t) ->
            dao.insert(Track(latitude = p.latitude, longitude = p.longitude, date = t, type = "track2", rideId = ride.getId(), accuracy = null, speed = null, rotation = null))
        }
        val previous = ShadowDialog.getLatestDialog()
        swipe()
        val price = newDialog(previous)
        fun shown(id: Int) = price.findViewById<TextView>(id)!!.text.toString()
        // Total = 5.00 base + 2.50 × km + 4.00 for time; the amount received is expected to equal
        // the total.
        val total = 5.0 + 2.5 * km + 4.0
        assertEquals(listOf(5.0, 2.5 * km, 4.0, total, total).map(money::format),
            listOf(R.id.ridePriceText, R.id.distancePriceText, R.id.timePriceText, R.id.totalPriceText, R.id.totalReceivedText).map(::shown))
        // The price dialog appears while the row is in ConfirmPriceLocal, and the row becomes
        // Completed only after confirmation.
        assertEquals(ParseRide.Status.ConfirmPriceLocal().objectId, row(ride).getParseObject("status")!!.objectId)

        price.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        TestSupport.waitUntil { main.supportFragmentManager.findFragmentById(R.id.mainContainer) is HomeFragment }
        saved = row(ride)
        assertEquals(ParseRide.Status.Completed().objectId, saved.getParseObject("status")!!.objectId)
        assertEquals(total, saved.getDouble("total"), 0.011)
        assertTrue(!price.isShowing)
    }

    @Test
    fun twoDestinationSearchesAtMostAndAnUnknownPlaceChangesNothing() {
        locateAt(se)
        startRide()
        // An unknown place leaves the search screen open with its message; the test then expects
        // two more searches to succeed, so an empty search does not count toward the limit.
        val unknown = search("rua que não existe")!!
        assertEquals(View.VISIBLE, unknown.findViewById<View>(R.id.searchMessage).visibility)
        search("augusta")
        TestSupport.waitUntil { text(R.id.destinyAddressText) == "augusta" && text(R.id.estimatedPriceText).contains(money.currency.symbol) }
        search("ibirapuera")
        TestSupport.waitUntil { text(R.id.destinyAddressText) == "ibirapuera" }
        // The third successful search never starts the search screen: the limit toast shows and
        // the destination stays the same.
        assertNull(search("paulista"))
        assertEquals(main.getString(R.string.fragment_taximeter_search_limit), ShadowToast.getTextOfLatestToast())
        assertEquals("ibirapuera", text(R.id.destinyAddressText))
    }

    @Test
    fun withoutCloudPriceOrEndPointTheManualPriceRefusesBlankAndTakesANumber() {
        // Deletes the city's fare so the cloud price fails; cleanUp's reseed puts the fare back.
        ParseObject.createWithoutData("Tarifa", "tarifa00001").delete() // the city has no fare: calculatePriceNew fails
        locateAt(null)
        // With no location fix there is no end point, so both automatic prices fail and the manual
        // price dialog opens.
        val ride = startRide() // no location: no end point for the offline calculation either
        val previous = ShadowDialog.getLatestDialog()
        swipe()
        val manual = newDialog(previous)
        val layout = manual.findViewById<TextInputLayout>(R.id.txtLayoutPrice)!!
        // Confirming a blank price sets the layout error and leaves the dialog open.
        manual.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        assertEquals(main.getString(R.string.fragment_taximeter_manual_price_error_message), layout.error)
        assertTrue(manual.isShowing)
        manual.findViewById<EditText>(R.id.txtInputPrice)!!.setText("25.5")
        manual.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // The manual price opens a new price dialog, told apart from the manual one by identity.
        val price = newDialog(manual)
        assertEquals(money.format(25.5), price.findViewById<TextView>(R.id.totalPriceText)!!.text.toString())
        price.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        TestSupport.waitUntil { main.supportFragmentManager.findFragmentById(R.id.mainContainer) is HomeFragment }
        assertEquals(ParseRide.Status.Completed().objectId, row(ride).getParseObject("status")!!.objectId)
        // A delta of zero: the typed 25.5 is saved as the total without being recalculated.
        assertEquals(25.5, row(ride).getDouble("total"), 0.0)
    }
}
