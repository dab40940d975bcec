package com.quaderio.services

import android.content.Context
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import com.parse.Parse
import com.parse.ParseObject
import com.parse.ParseQuery
import com.quaderio.TestSupport
import com.quaderio.core.AppPreferences
import com.quaderio.core.RideManager
import com.quaderio.data.ParseRide
import com.quaderio.data.db.AppRoomDatabase
import com.quaderio.data.get
import com.rabbitmq.client.AMQP
import com.rabbitmq.client.ConnectionFactory
import com.rabbitmq.client.DefaultConsumer
import com.rabbitmq.client.Envelope
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

/** A GPS fix reaches the tracking service, Room, the broker and (by the tracking tick) the server. */
@RunWith(RobolectricTestRunner::class)
class ForegroundServiceTest {

    @Test
    fun locationIsStoredSentToTheBrokerAndTheTrackLogReachesTheServer() {
        TestSupport.reseed()
        TestSupport.signInDriver()
        // A ride of the driver, accepted: the current ride, as RideManager.saveAccept leaves it.
        val row = ParseObject("Corrida").apply {
            put("taxista", ParseObject.createWithoutData("Taxista", "driver0001"))
            put("status", ParseRide.Status.Accepted().parseObject)
            save()
        }
        val rideId = row.objectId
        val broker = ConnectionFactory().apply { setUri("amqp://guest:guest@127.0.0.1:5672") }.newConnection()
        try {
            RideManager.currentRequest = null
            RideManager.currentRide = runBlocking { ParseRide.get(rideId) }
            RideManager.persistRide("currentRide", rideId, ParseRide.Status.Accepted().objectId)
            val received = LinkedBlockingQueue<String>()
            val channel = broker.createChannel()
            val queue = channel.queueDeclare().queue
            channel.queueBind(queue, "amq.topic", rideId + "gocar")
            channel.basicConsume(queue, true, object : DefaultConsumer(channel) {
                override fun handleDelivery(tag: String, envelope: Envelope, props: AMQP.BasicProperties?, body: ByteArray) {
                    received.add(String(body))
                }
            })

            val service = Robolectric.buildService(ForegroundService::class.java).create().get()
            val manager = Parse.getApplicationContext().getSystemService(Context.LOCATION_SERVICE) as LocationManager
            shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
            shadowOf(manager).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
                latitude = -23.5601; longitude = -46.6542; speed = 8f; accuracy = 5f; bearing = 90f
                time = System.currentTimeMillis()
            })
            shadowOf(Looper.getMainLooper()).idle()

            val tracks = AppRoomDatabase.get().trackDAO().getAllPoints(rideId)
            assertEquals(1, tracks.size)
            assertEquals(-23.5601, tracks[0].latitude, 1e-9)
            assertEquals("track1", tracks[0].type)
            assertEquals("8.0", tracks[0].speed)
            val message = JSONObject(received.poll(15, TimeUnit.SECONDS) ?: error("nothing reached the broker"))
            assertEquals("location", message.getString("type"))
            assertEquals(-46.6542, message.getDouble("lng"), 1e-9)

            // The tracking tick sends the stored tracks (saveLogTrack).
            RideManager.trackingTick.run()
            val logs = ParseQuery.getQuery<ParseObject>("TrackLog").whereEqualTo("raceId", rideId)
            TestSupport.waitUntil { logs.count() == 1 }
            val log = logs.first
            assertEquals(1, log.getInt("points"))
            assertEquals(-23.5601, (log.getList<Map<String, Any>>("track1")!![0]["latitude"] as Number).toDouble(), 1e-9)
            // Registered for connectivity changes during a ride, and no longer once destroyed.
            val hub = TestSupport.connectivityListeners()
            assertTrue(service in hub)
            service.onDestroy()
            assertFalse(service in hub)
            logs.find().forEach { it.delete() }
        } finally {
            RideManager.removeLocationTimeout()
            RideManager.currentRide?.removeLocal("currentRide")
            RideManager.currentRide = null
            AppPreferences.getInstance().remove("currentRide")
            broker.close()
            row.delete()
        }
    }
}
