/*
 * Checks RideManager's handling of the current request and ride on seeded Corrida rows. Each test
 * loads a row into currentRequest or currentRide, calls the save methods and reads the row back
 * from the back end. setStatus changes a row without RideManager's knowledge, as another party
 * would. restart clears memory and runs initializeRideState on the IO dispatcher, so the state is
 * rebuilt from what persistRide stored. setUp enables GPS and feeds one location fix before any
 * test.
 */
package com.quaderio.core

import android.content.Context
import android.location.Location
import android.location.LocationManager
import com.parse.ParseObject
import com.parse.ParseQuery
import com.quaderio.TestSupport
import com.quaderio.data.ParseRide
import com.quaderio.data.ParseRide.SaveResult
import com.quaderio.data.ParseRide.Status
import com.quaderio.data.get
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** RideManager's rules on the seeded request corrida0900 and the canceled corrida0004. */
@RunWith(RobolectricTestRunner::class)
class RideManagerTest {
    /**
     * A getter, so each use returns the application of the test that is running.
     */
    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        TestSupport.reseed()
        TestSupport.signInDriver()
        RideManager.currentRide = null
        RideManager.currentRequest = null
        val manager = app.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        // A single GPS fix with the current time, so location reads during the saves get a recent
        // position.
        shadowOf(manager).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            latitude = -23.5614; longitude = -46.6559; time = System.currentTimeMillis()
        })
    }

    private fun row(id: String) = ParseQuery.getQuery<ParseObject>("Corrida").get(id)

    /**
     * Writes the status pointer straight to the row; RideManager's copy keeps its old status.
     */
    private fun setStatus(id: String, status: Status) = row(id).apply { put("status", status.parseObject) }.save()

    /**
     * ParseRide.get suspends; runBlocking makes it callable from plain test code.
     */
    private fun load(id: String) = runBlocking { ParseRide.get(id) }

    /** A restart: memory is lost, initializeRideState reads the stored state (off the main thread). */
    private fun restart() {
        RideManager.currentRide = null
        RideManager.currentRequest = null
        // Runs on the IO dispatcher while waitUntil keeps idling the main looper, so work posted
        // there runs. await then rethrows any failure the restore raised.
        val work = CoroutineScope(Dispatchers.IO).async { initializeRideState() }
        TestSupport.waitUntil { work.isCompleted }
        runBlocking { work.await() }
    }

    @Test
    fun acceptAndCancelAreRefusedForARideCanceledMeanwhile() {
        // The request is loaded before the client cancels it, so RideManager holds an out-of-date
        // copy. saveAccept must detect the cancel, clear currentRequest, leave taxista unset and
        // keep the canceled status.
        RideManager.currentRequest = load("corrida0900")
        setStatus("corrida0900", Status.CanceledByClient())
        assertEquals(SaveResult.ERROR_RIDE_CANCELED, runBlocking { RideManager.saveAccept() })
        assertNull(RideManager.currentRequest)
        assertNull(row("corrida0900").getParseObject("taxista"))
        assertEquals(Status.CanceledByClient().objectId, row("corrida0900").getParseObject("status")!!.objectId)

        // corrida0004 is already canceled on the back end. cancelRide must refuse it, clear
        // currentRide and write no motivo_cancelamento.
        RideManager.currentRide = load("corrida0004")
        assertEquals(SaveResult.ERROR_RIDE_CANCELED, runBlocking { RideManager.cancelRide("Pneu furado") })
        assertNull(RideManager.currentRide)
        assertNull(row("corrida0004").getString("motivo_cancelamento"))
        assertEquals(Status.CanceledByClient().objectId, row("corrida0004").getParseObject("status")!!.objectId)
    }

    @Test
    fun storedRequestAndRideSurviveARestartUntilTheRideEnds() {
        RideManager.currentRequest = load("corrida0900")
        // Stores the request under the key currentRequest with its status id. The wait lets that
        // local write finish before restart wipes memory.
        RideManager.persistRide("currentRequest", "corrida0900", Status.NewRequest().objectId)
        TestSupport.waitUntil { ParseRide.getLocal("currentRequest") != null }
        restart()
        assertEquals("corrida0900", RideManager.currentRequest?.getId())
        assertEquals(SaveResult.SUCCESS, runBlocking { RideManager.saveAccept() })
        // Accept and then one step forward move the ride to ConfirmWaitingClient. The test waits
        // until local storage holds that status before the next restart.
        assertEquals(SaveResult.SUCCESS, runBlocking { RideManager.saveNextStatus() })
        TestSupport.waitUntil { ParseRide.getLocal("currentRide")?.getStatus() is Status.ConfirmWaitingClient }

        restart()
        assertEquals("corrida0900", RideManager.currentRide?.getId())
        assertEquals(Status.ConfirmWaitingClient().objectId, RideManager.currentRide!!.getStatus().objectId)
        // Once accepted, the request slot stays empty, so the restart brings back only the ride.
        assertNull(RideManager.currentRequest)

        // With the row canceled on the back end, a restart must drop the stored ride from memory
        // and from AppPreferences.
        setStatus("corrida0900", Status.CanceledByClient())
        restart()
        assertNull(RideManager.currentRide)
        assertNull(AppPreferences.getInstance().getRide("currentRide"))
    }

    @Test
    fun deliveryStepsThroughDeliveredToCompleted() {
        // With entrega set the ride takes the delivery path. Five saveNextStatus calls give
        // ConfirmWaitingClient, WaitingClient, Started, Delivered and ConfirmPriceLocal, and a
        // sixth writes Completed to the row.
        row("corrida0900").apply { put("entrega", true) }.save()
        RideManager.currentRequest = load("corrida0900")
        val steps = runBlocking { RideManager.saveAccept(); List(5) { RideManager.saveNextStatus(); RideManager.currentRide!!.getStatus() } }
        assertEquals(listOf(Status.ConfirmWaitingClient(), Status.WaitingClient(), Status.Started(), Status.Delivered(),
            Status.ConfirmPriceLocal()).map { it.objectId }, steps.map { it.objectId })
        assertEquals(SaveResult.SUCCESS, runBlocking { RideManager.saveNextStatus() })
        assertEquals(Status.Completed().objectId, row("corrida0900").getParseObject("status")!!.objectId)
    }

    @Test
    fun secondRideAcceptedDuringARideTakesOverWhenTheFirstEnds() {
        // corrida0004 is turned back into an open request with no driver, so it can be accepted
        // while corrida0900 is running.
        row("corrida0004").apply { put("status", Status.NewRequest().parseObject); remove("taxista") }.save()
        RideManager.currentRequest = load("corrida0900")
        runBlocking { RideManager.saveAccept() }
        RideManager.currentRequest = load("corrida0004")
        assertEquals(SaveResult.SUCCESS, runBlocking { RideManager.saveAccept() })
        // The second accept succeeds, but the running ride stays current while corrida0004 waits
        // as a scheduled ride already assigned to driver0001.
        assertEquals("corrida0900", RideManager.currentRide?.getId())
        assertEquals(true, RideManager.hasScheduledRide())
        assertEquals("driver0001", row("corrida0004").getParseObject("taxista")!!.objectId)
        // Setting Rated on the first ride ends it. refresh then makes corrida0004 the current ride
        // and leaves no request.
        setStatus("corrida0900", Status.Rated())
        runBlocking { RideManager.refresh() }
        assertEquals("corrida0004", RideManager.currentRide?.getId())
        assertNull(RideManager.currentRequest)
    }
}
