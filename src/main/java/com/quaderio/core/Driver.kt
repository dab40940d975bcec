/*
 * Reads and writes the driver's row through ParseDriver. Getters read columns of the row held in
 * memory, and setters only put values. Nothing reaches the server until update, savePushToken,
 * saveChanges or saveDriver saves the row. The row is loaded through load, fetch or refresh;
 * refresh also reloads the first ride time in AppPreferences. The suspending calls that touch the
 * network switch to the IO dispatcher themselves, except those that hand off to ParseDriver.
 */
package com.quaderio.core

import com.parse.ParseCloud
import com.parse.ParseObject
import com.parse.ParseQuery
import com.parse.ParseUser
import com.quaderio.utils.runOnMainThread
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject
import java.util.Date

/**
 * The signed-in driver: its `Taxista` row (held by [ParseDriver]) and its user.
 *
 * `Taxista` columns: user (Pointer _User), ativo, bloqueado, disponivel (Boolean), creditos
 * (Number), driverType, supportUrl, termsUrl, fallbackTermsUrl, lastRaceId, splitter, pushToken
 * (String), bankAccounts (Array of {number, bank_id, type, branch, digit, branch_digit}),
 * automaticWithdraw (Boolean), metodos_pagamento (Object), referrer (Object), cidade (Pointer Cidade).
 */
object Driver {

    /**
     * Read from ParseDriver on every access, so all members follow whichever row ParseDriver holds
     * at that moment.
     */
    val driverObject: ParseObject
        get() = ParseDriver.driverUser

    /** The user of a registration that has not signed up yet. */
    private var newUser: ParseUser? = null

    /** Loads the signed-in user's row when none is loaded yet. */
    suspend fun load(): Driver {
        // A row counts as loaded only when its objectId is set, as DriverManager.isInitialized
        // checks.
        if (!DriverManager.isInitialized()) {
            ParseDriver.initialize()
        }
        return this
    }

    suspend fun fetch(): Driver = withContext(Dispatchers.IO) {
        fetchDriverObject()
        this@Driver
    }

    /** Reloads the row and the time of the driver's first ride. */
    suspend fun refresh() = withContext(Dispatchers.IO) {
        // The two steps run in order, so when the fetch throws, the first ride time is not
        // reloaded.
        fetchDriverObject()
        loadFirstYear()
    }

    fun getParseObject(): ParseObject = driverObject

    /** The row's user, else the signed-in user, else a new user for the registration. */
    fun getParseUser(): ParseUser? = driverObject.getParseUser("user") ?: ParseUser.getCurrentUser()
        ?: newUser ?: ParseUser().also { newUser = it }

    /**
     * The last step of getParseUser always yields a user, so this never throws. During a
     * registration it returns the same newUser until clearSession runs.
     */
    val user: ParseUser
        get() = getParseUser()!!

    fun getId(): String? = driverObject.objectId

    fun getObjectId(): String? = driverObject.objectId

    /**
     * Reads "" while the row has no objectId, as with a row not yet saved.
     */
    val driverId: String
        get() = driverObject.objectId ?: ""

    sealed class Status {
        class Available : Status()
        class Unavailable : Status()
    }

    val available: Boolean
        get() = driverObject.getBoolean("disponivel")

    /**
     * Each call makes a new instance, so callers must test the result with is, not with equality.
     */
    fun getStatus(): Status = if (available) Status.Available() else Status.Unavailable()

    /** Goes online or offline on the server; the day log counts the working time. */
    suspend fun switchStatus() = withContext(Dispatchers.IO) {
        // Flips the value held in memory, which may differ from the server's value until
        // refreshStatus runs.
        val online = !available
        driverObject.put("disponivel", online)
        driverObject.save()
        // The day log is told only after save returns, and only when the log is initialized.
        if (DriverLog.isInitialized()) {
            if (online) DriverLog.onStartWorking() else DriverLog.onStopWorking()
        }
    }

    /** Reads the status the server holds now. */
    suspend fun refreshStatus() = withContext(Dispatchers.IO) {
        driverObject.fetch<ParseObject>()
    }

    /**
     * A missing creditos column reads 0.0.
     */
    val credits: Double
        get() = driverObject.getNumber("creditos")?.toDouble() ?: 0.0

    val driverType: String?
        get() = driverObject.getString("driverType")

    val banks: JSONArray?
        get() = getBankAccounts()

    fun getBankAccounts(): JSONArray? = driverObject.getJSONArray("bankAccounts")

    fun isAutomaticWithdraw(): Boolean = driverObject.getBoolean("automaticWithdraw")

    val supportUrl: String?
        get() = driverObject.getString("supportUrl")

    val termsUrl: String?
        get() = driverObject.getString("termsUrl")

    val fallbackTermsUrl: String?
        get() = driverObject.getString("fallbackTermsUrl")

    val lastRaceId: String
        get() = driverObject.getString("lastRaceId") ?: ""

    fun setCurrentRideId(rideId: String?) {
        // Stores "" for null, in memory only; the value reaches the server with the next save.
        driverObject.put("lastRaceId", rideId ?: "")
    }

    /** Saves the row in the background. */
    fun update() {
        // Saves the whole row, so every value put since the last save is sent with it;
        // savePushToken does the same.
        ParseDriver.saveAsync(null)
    }

    suspend fun saveChanges(): ParseDriver.SaveResult = ParseDriver.save()

    suspend fun saveDriver(): ParseDriver.SaveResult = ParseDriver.save()

    fun getPaymentMethods(): JSONObject? = driverObject.getJSONObject("metodos_pagamento")

    fun setPaymentMethods(paymentMethods: JSONObject) {
        driverObject.put("metodos_pagamento", paymentMethods)
    }

    fun isActive(): Boolean = driverObject.getBoolean("ativo")

    fun setActive(active: Boolean) {
        driverObject.put("ativo", active)
    }

    fun isBlocked(): Boolean = driverObject.getBoolean("bloqueado")

    fun setReferrer(referrer: JSONObject) {
        driverObject.put("referrer", referrer)
    }

    fun setPushToken(token: String) {
        driverObject.put("pushToken", token)
    }

    fun savePushToken() {
        ParseDriver.saveAsync(null)
    }

    /** A token that comes before the driver loads is kept and saved by ParseDriver.initialize. */
    fun updateDeviceToken(token: String) {
        if (DriverManager.isInitialized()) ParseDriver.saveSessionToken(token) else ParseDriver.cachedToken = token
    }

    fun getGenders(): Array<String> = arrayOf("Masculino", "Feminino", "Outro")

    fun hasActiveSession(): Boolean = SessionManager.getInstance().isActive()

    /** Drops what is kept on the device: the pinned rows and the preferences. */
    suspend fun clearLocalData() = withContext(Dispatchers.IO) {
        // Unpins first, then clears the preferences, then the in-memory session. A
        // restoreDataLocal afterwards finds nothing pinned.
        ParseObject.unpinAll(ParseDriver.DRIVER_PIN)
        AppPreferences.clear()
        clearSession()
    }

    suspend fun logOut(): Boolean = ParseDriver.logOut()

    fun clearSession() {
        ParseDriver.clearSession()
        newUser = null
    }

    /** Takes back the row kept on the device, if any, then calls back on the main thread. */
    suspend fun restoreDataLocal(callback: () -> Unit) {
        withContext(Dispatchers.IO) {
            try {
                // Takes the first pinned Taxista row, whatever its user. When none is pinned, the
                // error is printed, the loaded row stays as it was, and the callback still runs.
                ParseDriver.setDriverUser(ParseQuery.getQuery<ParseObject>("Taxista").fromPin(ParseDriver.DRIVER_PIN).first)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        runOnMainThread(callback)
    }

    /** One line of the credits log (`LogCreditos`). */
    class CreditUsageEntry(
        val id: String,
        val details: JSONObject,
        val createdAt: Date,
        val statusId: String,
        val rideId: String,
        val offlineRideId: String
    )

    suspend fun getCreditsUsageLog(): List<CreditUsageEntry> = withContext(Dispatchers.IO) { creditsUsageLog() }

    suspend fun getBalance(): HashMap<String, Any>? = withContext(Dispatchers.IO) { payInAppBalance() }

    suspend fun getFutureReleases(): HashMap<String, Any>? = withContext(Dispatchers.IO) { payInAppFutureReleases() }

    suspend fun getTransferences(): HashMap<String, Any>? = withContext(Dispatchers.IO) { payInAppTransferences() }

    suspend fun getWithdrawConfig(): HashMap<String, Any>? = ParseDriver.getPayInAppWithdrawConfig()

    suspend fun updateWithdrawConfig(data: HashMap<String, Any>): HashMap<String, Any>? =
        ParseDriver.setPayInAppWithdrawConfig(data)

    /** Asks the server to pay `amount` out of the available balance. */
    suspend fun withdraw(data: HashMap<String, Any>): HashMap<String, Any>? = withContext(Dispatchers.IO) {
        // Throws when no token is available. Otherwise it adds token and splitter ("" when unset)
        // to the caller's own map before the cloud call.
        val token = ParseDriver.getToken() ?: throw Error("No token available")
        data["token"] = token
        data["splitter"] = ParseDriver.splitter ?: ""
        ParseCloud.callFunction<HashMap<String, Any>>("withdrawSplitter", data)
    }
}
