package com.quaderio.data

import com.quaderio.data.db.AppRoomDatabase
import com.quaderio.data.db.models.Notification
import com.quaderio.data.db.models.Track
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Notifications and track points through AppRoomDatabase_Impl and the DAO implementations. */
@RunWith(RobolectricTestRunner::class)
class AppRoomDatabaseTest {

    private val db get() = AppRoomDatabase.get(RuntimeEnvironment.getApplication())

    @Test
    fun notificationIsListedNewestFirstAndMarkedRead() {
        val dao = db.notificationDao()
        val tag = "room-test-${System.nanoTime()}"
        // As the push service stores a plain message: date and type 9.
        dao.insert(Notification(title = "Aviso", message = "$tag-1", date = 1_000L, type = 9))
        dao.insert(Notification(title = null, message = "$tag-2", date = 2_000L, type = 9))

        val listed = dao.getAllNotifications().filter { it.message!!.startsWith(tag) }
        assertEquals(listOf("$tag-2", "$tag-1"), listed.map { it.message })
        assertEquals(listOf(null, "Aviso"), listed.map { it.title })
        assertEquals(listOf(2_000L, 1_000L), listed.map { it.createdAt })
        assertTrue(listed.all { it.wasRead == 0 })

        dao.updateWasReadToTrue(listed[1].id)
        val after = dao.getAllNotifications().filter { it.message!!.startsWith(tag) }
        assertEquals(listOf(0, 1), after.map { it.wasRead })

        db.clearAllTables()
        assertEquals(0L, dao.count())
    }

    @Test
    fun trackPointsAreStoredAndReadForTheirRide() {
        val dao = db.trackDAO()
        val ride = "ride-${System.nanoTime()}"
        fun point(type: String, lat: Double, date: Long) = Track(latitude = lat, longitude = -46.65, rideId = ride,
            type = type, date = date, speed = "8.5", accuracy = "4.0", rotation = "90.0")
        val first = dao.insert(point("track1", -23.561, 10L))
        dao.insert(point("track1", -23.562, 20L))
        dao.insert(point("track2", -23.563, 30L))
        dao.insert(point("track2", -23.564, 40L).copy(rideId = "$ride-other"))

        val way = dao.getTrackRouteByRaceId(ride, "track2")
        assertEquals(1, way.size)
        with(way[0]) {
            assertEquals(-23.563, latitude, 1e-9)
            assertEquals(-46.65, longitude, 1e-9)
            assertEquals(30L, date)
            assertEquals("track2", trackId)
            assertEquals("8.5", speed)
            assertEquals("4.0", accuracy)
            assertEquals("90.0", rotation)
        }
        assertEquals(listOf(10L, 20L, 30L), dao.getAllPoints(ride).map { it.date })
        assertEquals(listOf(first, first + 1), dao.getTrackRouteByRaceId(ride, "track1").map { it.id })
        assertEquals(20L, dao.embarkPoint.date)
        assertTrue(dao.getTrackRouteByRaceId(null, "track2").isEmpty())

        dao.delete(dao.getAllPoints(ride)[0])
        assertEquals(listOf(20L, 30L), dao.getAllPoints(ride).map { it.date })
        dao.clear()
        assertEquals(0L, dao.count())
    }
}
