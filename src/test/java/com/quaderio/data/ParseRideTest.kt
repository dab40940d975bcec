package com.quaderio.data

import com.quaderio.TestSupport
import com.quaderio.data.ParseRide.RidePaymentMethod
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.Calendar
import java.util.Date

/** The history's month query against the rides of stubs/parse-server/seed/rides.js. */
@RunWith(RobolectricTestRunner::class)
class ParseRideTest {

    @Before
    fun seed() {
        // Reseeding ends the sessions: sign the seeded driver in again, as the app runs signed in.
        TestSupport.reseed()
        TestSupport.signInDriver()
    }

    @Test
    fun monthQueryPagesWithInclusiveBoundsAndReadsOfflineRidesFromTheirClass() = runBlocking<Unit> {
        // The month before this one, as HistoryFragment builds it: day 1 00:00 to the next day 1 00:01.
        val begin = Calendar.getInstance().apply {
            add(Calendar.MONTH, -1)
            set(get(Calendar.YEAR), get(Calendar.MONTH), 1, 0, 0, 0)
        }.time
        val end = Calendar.getInstance().apply { set(get(Calendar.YEAR), get(Calendar.MONTH), 1, 0, 1, 0) }.time
        // The next page as loadMore asks for it: up to one minute before the last ride shown.
        // Both bounds are inclusive: a bound on a ride's own instant keeps that ride.
        val fifth = ParseRide.get("corrida0105")!!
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
}
