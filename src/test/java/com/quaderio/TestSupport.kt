package com.quaderio

import com.parse.ParseUser
import com.quaderio.core.CoreHub
import com.quaderio.core.LocationService
import com.quaderio.core.ParseDriver
import com.quaderio.core.RideManager
import com.quaderio.data.db.AppRoomDatabase
import kotlinx.coroutines.runBlocking
import org.robolectric.shadows.ShadowLooper
import java.io.File

/** What the tests share: the seeded data of the stand-in back end and the seeded driver. */
object TestSupport {
    const val DRIVER_PHONE = "11999990001"
    const val DRIVER_PASSWORD = "senha123"

    /**
     * Puts the seeded rows back as stubs/parse-server/seed/ has them, and the device's location
     * service, rides and database as on a new start: Android's services are new in each test,
     * the app's objects are not.
     */
    fun reseed() {
        for ((name, value) in listOf("latest" to null, "updating" to false)) {
            LocationService::class.java.getDeclaredField(name).apply { isAccessible = true }.set(LocationService, value)
        }
        (LocationService::class.java.getDeclaredField("listeners").apply { isAccessible = true }
            .get(LocationService) as MutableList<*>).clear()
        RideManager.currentRide = null
        RideManager.currentRequest = null
        AppRoomDatabase.get().clearAllTables()
        val process = ProcessBuilder("node", "seed.js")
            .directory(File("stubs/parse-server"))
            .redirectErrorStream(true)
            .start()
        val output = process.inputStream.bufferedReader().readText()
        check(process.waitFor() == 0) { output }
    }

    /** Signs the seeded driver in and loads its row, as the sign-in does. */
    fun signInDriver(phone: String = DRIVER_PHONE) {
        ParseUser.logIn(phone, DRIVER_PASSWORD)
        runBlocking { ParseDriver.initialize() }
    }

    /** The listeners CoreHub hands the connectivity changes to. */
    fun connectivityListeners() =
        CoreHub::class.java.getDeclaredField("listeners").apply { isAccessible = true }.get(CoreHub.instance) as Set<*>

    /** Runs the main looper until [condition] holds or [seconds] pass (network work runs off it). */
    fun waitUntil(seconds: Int = 15, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + seconds * 1000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "condition not met in $seconds s" }
            ShadowLooper.idleMainLooper()
            Thread.sleep(50)
        }
    }
}
