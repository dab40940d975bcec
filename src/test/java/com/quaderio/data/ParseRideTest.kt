package com.quaderio.data

import com.quaderio.TestSupport
import com.quaderio.data.ParseRide.RidePaymentMethod
import com.quaderio.data.ParseRide.Status
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.Calendar
import java.util.Date

/** ParseRide against the rides of stubs/parse-server/seed/rides.js. */
@RunWith(RobolectricTestRunner::class)
class ParseRideTest {

    @Before
    fun seed() {
        // Reseeding ends the sessions: sign the seeded driver in again, as the app runs signed in.
        TestSupport.reseed()
        TestSupport.signInDriver()
    }

    @Test
    fun getReadsTheSeededRideWithItsStatusAndPoints() = runBlocking<Unit> {
        val ride = ParseRide.get("corrida0003")!!
        assertEquals("corrida0003", ride.id)
        assertTrue(ride.status is Status.Completed)
        assertTrue(ride.isInProgress())
        assertEquals(-23.5614, ride.addressOriginPoint.latitude, 1e-9)
        assertEquals(-46.6559, ride.addressOriginPoint.longitude, 1e-9)
        assertEquals(-23.5584, ride.destinationPoint!!.latitude, 1e-9)
        assertEquals(-46.6529, ride.destinationPoint!!.longitude, 1e-9)
        assertEquals(-23.5584, ride.endPoint!![0], 1e-9)
        assertEquals("Avenida Paulista, Bela Vista", ride.addressOriginText)
        assertEquals("Rua Augusta, Consolação", ride.addressDestinationText)
        assertEquals("Pagamento no app", ride.paymentMethodText)
        assertEquals(31.75, ride.paymentValue, 1e-9)
        assertEquals("Maria Souza", ride.clientName)
        assertEquals(12, ride.clientRideCount)
        assertTrue(ride.isDelivery)
        assertTrue(!ride.isTaximeter())
        assertEquals("servico0002", ride.service!!.objectId)

        // A canceled ride is not in progress; a taximeter ride comes from CorridaOffline.
        assertTrue(ParseRide.get("corrida0004")!!.status is Status.CanceledByClient)
        assertTrue(!ParseRide.get("corrida0004")!!.isInProgress())
        val offline = ParseRide.get("offline0001")!!
        assertTrue(offline.isTaximeter())
        assertEquals(-23.5564, offline.estimatedDestiny!!.latitude, 1e-9)
        assertEquals("offline0001", ParseRide.getTaximeter("offline0001")!!.id)

        // Unknown and blank ids give null.
        assertNull(ParseRide.get("nonexistent"))
        assertNull(ParseRide.get(""))
    }

    @Test
    fun pinnedCopyIsReplacedReadBackAndDropped() = runBlocking<Unit> {
        val key = "testRide${System.nanoTime()}"
        ParseRide.get("corrida0003")!!.saveLocal(key)
        TestSupport.waitUntil { ParseRide.getLocal(key)?.id == "corrida0003" }
        assertTrue(ParseRide.getLocal(key)!!.status is Status.Completed)
        // A taximeter ride pinned under the same key takes the place of the first.
        val offline = ParseRide.get("offline0001")!!
        offline.saveLocal(key)
        TestSupport.waitUntil { ParseRide.getLocal(key)?.id == "offline0001" }
        offline.removeLocal(key)
        TestSupport.waitUntil { ParseRide.getLocal(key) == null }
    }

    @Test
    fun monthQueryKeepsItsBoundsPaymentFilterAndOfflineClass() = runBlocking<Unit> {
        // The month before this one, as HistoryFragment builds it: day 1 00:00 to the next day 1 00:01.
        val begin = Calendar.getInstance().apply {
            add(Calendar.MONTH, -1)
            set(get(Calendar.YEAR), get(Calendar.MONTH), 1, 0, 0, 0)
        }.time
        val end = Calendar.getInstance().apply { set(get(Calendar.YEAR), get(Calendar.MONTH), 1, 0, 1, 0) }.time
        val seeded = (16 downTo 1).map { "corrida01%02d".format(it) }

        val all = ParseRide.findRidesByPeriodAndPaymentMethod(false, begin, end, null)
        assertEquals(seeded, all.map { it.id }.filter { it.startsWith("corrida01") })
        assertTrue(all.all { it.createdAt >= begin && it.createdAt <= end })
        assertTrue(all.all { it.status is Status.Completed })

        // Payment filter: days 1, 6, 11 and 16 were paid in money (11 + 16 + 21 + 26).
        val money = ParseRide.findRidesByPeriodAndPaymentMethod(false, begin, end, RidePaymentMethod.Money())
        assertEquals(listOf("corrida0116", "corrida0111", "corrida0106", "corrida0101"),
            money.map { it.id }.filter { it.startsWith("corrida01") })
        assertEquals(74.0, money.filter { it.id.startsWith("corrida01") }.sumOf { it.paymentValue }, 1e-9)

        // The next page as loadMore asks for it: up to one minute before the last ride shown.
        // Both bounds are inclusive: a bound on a ride's own instant keeps that ride.
        val fifth = all.first { it.id == "corrida0105" }
        val page = ParseRide.findRidesByPeriodAndPaymentMethod(false, begin,
            Date(fifth.createdAt.time - 60_000), null)
        assertEquals(listOf("corrida0104", "corrida0103", "corrida0102", "corrida0101"),
            page.map { it.id }.filter { it.startsWith("corrida01") })
        val exact = ParseRide.findRidesByPeriodAndPaymentMethod(false, fifth.createdAt, fifth.createdAt, null)
        assertEquals(listOf("corrida0105"), exact.map { it.id })

        // Offline rides come from CorridaOffline, with the payment filter too.
        val offline = ParseRide.findRidesByPeriodAndPaymentMethod(true, begin, end, null)
        assertTrue(offline.any { it.id == "offline0002" && it.isTaximeter() && it.paymentValue == 27.5 })
        assertTrue(offline.none { it.id.startsWith("corrida") })
        assertTrue(ParseRide.findRidesByPeriodAndPaymentMethod(true, begin, end, RidePaymentMethod.Voucher()).isEmpty())
    }

    @Test
    fun chartQueryReturnsCompletedRidesSinceStartOldestFirst() = runBlocking<Unit> {
        // As HistoricPresenter.loadGraphData: start of the day eight days ago, Completed.
        val start = Calendar.getInstance().apply {
            add(Calendar.DAY_OF_MONTH, -8)
            set(get(Calendar.YEAR), get(Calendar.MONTH), get(Calendar.DAY_OF_MONTH), 0, 0, 0)
        }.time
        val rides = ParseRide.findRidesFromStartDate(start, false, Status.Completed())
        // corrida0004 (canceled) and corrida0900 (no driver) are left out.
        assertEquals(listOf("corrida0003", "corrida0002", "corrida0001"), rides.map { it.id })
        assertEquals(listOf(31.75, 24.0, 18.5), rides.map { it.paymentValue })
        assertEquals(listOf("offline0001"),
            ParseRide.findRidesFromStartDate(start, true, Status.Completed()).map { it.id })
        assertTrue(ParseRide.findRidesFromStartDate(start, false, Status.Rated()).isEmpty())
    }
}
