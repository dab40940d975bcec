package com.quaderio.core

import android.content.Intent
import android.net.ConnectivityManager
import android.provider.Settings
import com.parse.ParseObject
import com.parse.ParseQuery
import com.parse.ParseUser
import com.quaderio.TestSupport
import com.quaderio.core.base.BasePresenter
import com.quaderio.core.config.AppConfigHolder
import com.quaderio.data.ParseRide
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import java.util.Date

/** Issue 5: the seeded driver (driver0001) against the stand-in back end. */
@RunWith(RobolectricTestRunner::class)
class DriverCoreTest {

    private fun serverRow(): ParseObject = ParseQuery.getQuery<ParseObject>("Taxista").get("driver0001")

    @Before
    fun reset() {
        TestSupport.reseed()
        Driver.clearSession()
    }

    @Test
    fun signInLoadsTheDriverAndARestartTakesItBackFromTheDevice() {
        val token = "push-${System.nanoTime()}"
        Driver.updateDeviceToken(token)
        TestSupport.signInDriver()

        assertEquals("driver0001", Driver.driverId)
        assertEquals(51.0, Driver.credits, 0.0)
        assertTrue(Driver.getStatus() is Driver.Status.Unavailable)
        assertTrue(Driver.hasActiveSession())
        assertEquals("cidade0001", SessionManager.instance.loadSession().cityId())
        TestSupport.waitUntil { serverRow().getString("pushToken") == token }

        // A restart: nothing in memory, the row comes back from the device's pin.
        ParseDriver.cachedUser = null
        assertTrue(DriverManager.refresh().isInitialized())
        assertEquals("João Motorista", Driver.driverObject.getString("nome"))
    }

    @Test
    fun switchStatusGoesOnlineAndBackAndCountsTheWorkingTime() = runBlocking {
        TestSupport.signInDriver()
        val log = ParseQuery.getQuery<ParseObject>("DriverLog").fromPin("DriverLog").first
        val before = ParseQuery.getQuery<ParseObject>("DriverLog").get(log.objectId).getLong("tempo_total_dia")

        Driver.switchStatus()
        assertTrue(serverRow().getBoolean("disponivel"))
        assertTrue(Driver.getStatus() is Driver.Status.Available)
        Thread.sleep(20)

        Driver.switchStatus()
        assertFalse(serverRow().getBoolean("disponivel"))
        assertEquals(-1L, SessionManager.getInstance().startWorkingTime)
        assertTrue(ParseQuery.getQuery<ParseObject>("DriverLog").get(log.objectId).getLong("tempo_total_dia") >= before + 20)
    }

    @Test
    fun creditsUsageLogListsTheDriversEntriesNewestFirst() = runBlocking {
        TestSupport.signInDriver()
        val log = Driver.getCreditsUsageLog()

        assertEquals(setOf("logcred0001", "logcred0002", "logcred0003"), log.map { it.id }.toSet())
        assertEquals(log.map { it.createdAt }.sortedDescending(), log.map { it.createdAt })
        val refund = log.first { it.id == "logcred0003" }
        assertEquals("9WEF794j3u", refund.statusId)
        assertEquals("corrida0004", refund.rideId)
        assertEquals(51, refund.details.getInt("saldoAtual"))
    }

    @Test
    fun payInAppFiguresWithdrawConfigWithdrawalAndBankAccountGoThroughTheCloud() = runBlocking {
        TestSupport.signInDriver()

        val transfers = (Driver.getTransferences()!!["days"] as List<*>)
            .flatMap { (it as Map<*, *>)["cashoutRequests"] as List<*> }.map { it as Map<*, *> }
        assertTrue(transfers.any { it["amount"] == 100 && it["status"] == "paid" })
        val paidOut = transfers.filter { it["status"] != "failed" }.sumOf { (it["amount"] as Number).toDouble() }

        val balance = Driver.getBalance()!!
        assertEquals(245.75 - paidOut, (balance["availableBalance"] as Number).toDouble(), 0.001)
        assertEquals(95.5, (balance["futureBalance"] as Number).toDouble(), 0.001)
        assertEquals(3.67, (balance["transferFee"] as Number).toDouble(), 0.001)

        val future = (Driver.getFutureReleases()!!["days"] as List<*>).map { ((it as Map<*, *>)["amount"] as Number).toDouble() }
        assertEquals(listOf(60.0, 35.5), future)

        val set = Driver.updateWithdrawConfig(hashMapOf("monday" to true, "tuesday" to false))!!
        assertEquals(true, set["isMonday"])
        assertEquals(true, Driver.getWithdrawConfig()!!["isMonday"])
        assertTrue(serverRow().getBoolean("automaticWithdraw"))

        val refused = Driver.withdraw(hashMapOf("amount" to 100000))!!
        assertEquals("AMOUNT_NOT_AVAILABLE", refused["error"])
        assertEquals(transfers.size, ParseQuery.getQuery<ParseObject>("PayInAppCashout").whereEqualTo("splitter", "splitter0001").count())

        ParseDriver.saveBankAccount(hashMapOf("number" to "987654", "bank_id" to "001", "type" to "poupanca",
            "branch" to "4321", "digit" to "9", "branch_digit" to "1"))
        assertEquals("987654", serverRow().getJSONArray("bankAccounts")!!.getJSONObject(0).getString("number"))
    }

    @Test
    fun driverLogKeepsTheDayLogAcrossARestartAndStartsANewOneNextDay() = runBlocking {
        TestSupport.signInDriver()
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

        pinned.put("data", Date(System.currentTimeMillis() - 86_400_000L))
        pinned.pin("DriverLog")
        DriverLog.initialize()
        val today = ParseQuery.getQuery<ParseObject>("DriverLog").fromPin("DriverLog").first
        assertNotEquals(pinned.objectId, today.objectId)
        assertEquals(0, DriverLog.totalRides)
        assertEquals("driver0001", ParseQuery.getQuery<ParseObject>("DriverLog").get(today.objectId).getParseObject("taxista")!!.objectId)
    }

    @Test
    fun preferencesOutliveTheirObjectsAndLogOutDropsTheSession() = runBlocking {
        TestSupport.signInDriver()
        AppPreferences.getInstance().apply {
            token = "tok"
            setTodayEarnings(42.5f)
            saveRide("currentRide", "corrida0001", ParseRide.Status.Accepted().objectId)
            saveRide("currentRequest", "corrida0002", ParseRide.Status.Completed().objectId)
        }
        SessionManager.getInstance().startWorkingTime = 1000L

        val again = AppPreferences.load()
        assertEquals(42.5f, again.getTodayEarnings(), 0f)
        assertEquals("corrida0001", again.getRide("currentRide")!!.rideId)
        assertTrue(again.getRide("currentRide")!!.isActive)
        assertFalse(again.getRide("currentRequest")!!.isActive)
        assertEquals(1000L, SessionManager.getInstance().startWorkingTime)

        Driver.logOut()
        assertNull(ParseUser.getCurrentUser())
        assertNull(AppPreferences.session().token)
        assertEquals(-1L, SessionManager.getInstance().startWorkingTime)
        assertFalse(DriverManager.isInitialized())
    }

    @Test
    fun configHolderReadsTheConfigRowWithTheJsonConfigWinning() {
        TestSupport.signInDriver() // reseed() changes the user's password: its old session is void
        val config = AppConfigHolder.getConfig()
        assertEquals("1140040000", config.telefoneContato)
        assertEquals(15000, config.timeAccept)
        assertTrue(config.isOpcaoEditarPreco)
        assertEquals("amqp://guest:guest@127.0.0.1:5672", config.urlRealTimeAlternative)
        assertEquals(listOf("CNH", "FOTO"), config.documents!!.map { it.key })
    }

    @Test
    fun connectivityBroadcastsReachTheRegisteredPresentersOnly() {
        val app = RuntimeEnvironment.getApplication()
        val heard = mutableListOf<Pair<Boolean, Boolean>>()
        val presenter = object : BasePresenter() {
            override fun onConnectionChanged(isConnected: Boolean, airplaneMode: Boolean) {
                heard += isConnected to airplaneMode
            }
        }
        shadowOf(app.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null)
        Settings.Global.putInt(app.contentResolver, Settings.Global.AIRPLANE_MODE_ON, 1)

        CoreHub.instance.register(presenter)
        app.sendBroadcast(Intent(Intent.ACTION_AIRPLANE_MODE_CHANGED))
        TestSupport.waitUntil { heard.isNotEmpty() }
        CoreHub.instance.unregister(presenter)
        app.sendBroadcast(Intent(Intent.ACTION_AIRPLANE_MODE_CHANGED))
        ShadowLooper.idleMainLooper()
        assertEquals(listOf(false to true), heard)
    }
}
