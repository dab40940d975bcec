/*
 * Runs DriverLog's day counters for driver0001. Ride events are recorded, then
 * DriverLog.initialize is called again as on a restart, and the totals and each ride's status list
 * are read back from the DriverLog pin. The pinned log is then dated one day back to show that
 * initialize starts a new log for today, stored on the back end with its taxista pointer.
 */
package com.quaderio.core

import com.parse.ParseObject
import com.parse.ParseQuery
import com.quaderio.TestSupport
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.Date

/** The driver's day log (DriverLog) of the seeded driver (driver0001) against the stand-in back end. */
@RunWith(RobolectricTestRunner::class)
class DriverCoreTest {

    /**
     * Each test signs in by itself, after the reseed and the cleared session.
     */
    @Before
    fun reset() {
        TestSupport.reseed()
        Driver.clearSession()
    }

    @Test
    fun driverLogKeepsTheDayLogAcrossARestartAndStartsANewOneNextDay() = runBlocking {
        TestSupport.signInDriver()
        // The seeded log may already count rides, so the totals are taken as a baseline and
        // compared by difference. One request, one accept and one finish add one to each total,
        // while the rejection adds to none of the three.
        val rides = DriverLog.totalRides
        val accepted = DriverLog.totalAcceptedRides
        val finished = DriverLog.totalFinishedRides

        DriverLog.onNewRideRequest()
        DriverLog.onNewRideAccepted("rideLogTest")
        DriverLog.onNewRideRejected("rideLogTest2")
        DriverLog.recordRideStatus("rideLogTest", DriverLog.RideStatus.ACCEPTED)
        DriverLog.recordRideStatus("rideLogTest", DriverLog.RideStatus.FINISHED)
        DriverLog.onRideFinished()

        DriverLog.initialize()
        assertEquals(listOf(rides + 1, accepted + 1, finished + 1),
            listOf(DriverLog.totalRides, DriverLog.totalAcceptedRides, DriverLog.totalFinishedRides))
        val pinned = ParseQuery.getQuery<ParseObject>("DriverLog").fromPin("DriverLog").first
        assertEquals("[\"accepted\",\"finished\"]",
            pinned.getJSONObject("dailyLog")!!.getJSONObject("rideLogTest").getJSONArray("status").toString())

        // 86,400,000 ms is one day. Dating the pinned log yesterday and pinning it again makes the
        // next initialize replace it with a new log whose objectId differs and whose totals start
        // at 0.
        pinned.put("data", Date(System.currentTimeMillis() - 86_400_000L))
        pinned.pin("DriverLog")
        DriverLog.initialize()
        val today = ParseQuery.getQuery<ParseObject>("DriverLog").fromPin("DriverLog").first
        assertNotEquals(pinned.objectId, today.objectId)
        assertEquals(0, DriverLog.totalRides)
        assertEquals("driver0001", ParseQuery.getQuery<ParseObject>("DriverLog").get(today.objectId).getParseObject("taxista")!!.objectId)
    }
}
