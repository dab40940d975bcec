/*
 * Keeps the signed-in driver's `Taxista` row as one cached ParseObject and sends loading, saving
 * and session changes through it. initialize() loads or refreshes that row for the current
 * ParseUser, pins it, marks the session active, calls DriverLog.initialize(), and then stores any
 * push token that arrived early. Saves run either through save(), which waits on IO and returns a
 * SaveResult, or through saveAsync(), which reports to a callback. The pay-in-app calls get their
 * token from getToken(). logOut() and clearSession() drop the cached row and both tokens.
 */
package com.quaderio.core

import android.util.Log
import com.parse.ParseCloud
import com.parse.ParseObject
import com.parse.ParseQuery
import com.parse.ParseUser
import com.quaderio.core.SessionManager.SessionState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object ParseDriver {

    suspend fun initialize() {
        withContext(Dispatchers.IO) {
            Log.d("ParseDriver", "initialize: ")

            // The cached row is re-fetched only when its "user" pointer matches the current
            // ParseUser. In every other case, the first `Taxista` row pointing at that user
            // replaces the cache.
            if (cachedUser != null && driverUser.containsKey("user") && (driverUser.getParseUser("user") == ParseUser.getCurrentUser())) {
                driverUser.fetch<ParseObject>()
            }
            else {
                val query = ParseQuery.getQuery<ParseObject>("Taxista")
                    .whereEqualTo("user", ParseUser.getCurrentUser())
                setDriverUser(query.first)
            }

            // This runs after the row is set, so the pin and the SessionManager instance refer to
            // the loaded row and not to a blank one.
            updateDriverState()
            DriverLog.initialize()

            // Before loading, driverUser could be a new unsaved row, so the early token is applied
            // only here. It is then cleared so it is not applied a second time.
            if (cachedToken != null) {
                Log.d("ParseDriver", "initialize: saving cached token")
                saveSessionToken(cachedToken!!)
                cachedToken = null
            }
        }
    }

    suspend fun save(): SaveResult = withContext(Dispatchers.IO) {
        try {
            // The time is stamped before the attempt, so failed saves also update lastSaveTime.
            lastSaveTime = System.currentTimeMillis()
            driverUser.save()
            SaveResult.SUCCESS
        }
        catch(e: Exception) {
            e.printStackTrace()
            // ParseException code 268 is reported as ERROR_INVALID_REFERRER. Any other exception
            // gives ERROR.
            if (e is com.parse.ParseException && e.code == 268) {
                return@withContext SaveResult.ERROR_INVALID_REFERRER
            }

            SaveResult.ERROR
        }
    }

    fun saveAsync(callback: ParseSaveListener?) {
        driverUser.saveInBackground {
            if (it == null) {
                Log.d("ParseDriver", "saveAsync: done: success")
                callback?.onSuccess()
            }
            else {
                Log.d("ParseDriver", "saveAsync: done: failure")
                callback?.onFailure(it)
            }
        }
    }

    /**
     * Steps run in order: the session state is marked cleared, the local cache and tokens are
     * dropped, then Parse logs out. The function returns true unless a step throws.
     */
    suspend fun logOut(): Boolean = withContext(Dispatchers.IO) {
        setSessionState(SessionState.Cleared())
        clearSession()
        ParseUser.logOut()
        true
    }

    suspend fun getPayInAppWithdrawConfig(): HashMap<String, Any> = withContext(Dispatchers.IO) {
        val token = ParseDriver.getToken() ?: throw Error("No token available")
        // Throws when no token can be obtained or when the cloud function returns null. The
        // splitter is sent even if it is null.
        ParseCloud.callFunction<HashMap<String, Any>>("getSplitterConfig", hashMapOf("token" to token, "splitter" to ParseDriver.splitter))
            ?: throw Error("No token available")
    }

    suspend fun setPayInAppWithdrawConfig(data: HashMap<String, Any>): HashMap<String, Any>? = withContext(Dispatchers.IO) {
        // With no splitter, this returns null before any token is requested. Otherwise the token
        // and splitter are written into the caller's map.
        val splitter = ParseDriver.splitter ?: return@withContext null
        val token = ParseDriver.getToken() ?: throw Error("No token available")

        data["token"] = token
        data["splitter"] = splitter

        ParseCloud.callFunction<HashMap<String, Any>>("setSplitterConfig", data)
            ?: throw Error("No token available")
    }

    suspend fun requestToken(): String? = withContext(Dispatchers.IO) {
        try {
            ParseCloud.callFunction<String>("requestToken", hashMapOf("userId" to ParseUser.getCurrentUser().objectId))
        } catch (e: Exception) {
            // Any failure becomes null, so getToken() returns null and the config calls throw.
            e.printStackTrace()
            null
        }
    }

    suspend fun saveBankAccount(data: HashMap<String, Any>) = withContext(Dispatchers.IO) {
        ParseCloud.callFunction<Boolean>("saveBankAccount", data)
    }

    /** The signed-in driver's `Taxista` row, once loaded or set. */
    var cachedUser: ParseObject? = null

    /** Push token received before the driver was loaded; saved by initialize(). */
    var cachedToken: String? = null

    /**
     * Only save() sets this; saveAsync() does not.
     */
    var lastSaveTime: Long = 0

    /** The driver's row: the loaded one, else a new unsaved `Taxista` (registration fills it). */
    val driverUser: ParseObject
        get() = cachedUser ?: ParseObject("Taxista").also { cachedUser = it }

    val driver: ParseObject
        get() = driverUser

    /** The pay-in-app account of the driver (`Taxista.splitter`). */
    val splitter: String?
        get() = driverUser.getString("splitter")

    /**
     * This replaces the cache without pinning. initialize() calls updateDriverState() afterwards.
     */
    fun setDriverUser(driver: ParseObject) {
        cachedUser = driver
    }

    /** Keeps the loaded row on the device (pin "driver") and marks the session active. */
    fun updateDriverState() {
        driverUser.pin(DRIVER_PIN)
        SessionManager.getInstance().instance = driverUser
        setSessionState(SessionState.ActiveSessionState())
    }

    /** Stores the push token on the driver's row. */
    fun saveSessionToken(token: String) {
        driverUser.put("pushToken", token)
        saveAsync(null)
    }

    /** The pay-in-app token kept in the preferences, else a new one from the server. */
    suspend fun getToken(): String? =
        AppPreferences.getInstance().token ?: requestToken()?.also { AppPreferences.getInstance().token = it }

    /**
     * Gives an empty list when the row has no splitter, otherwise a single entry.
     */
    fun getSplitters(): List<String> = listOfNotNull(splitter)

    /** The driver's row, the value the `taxista`/`condutor` pointers are compared with. */
    fun getDriverId(): ParseObject = driverUser

    fun setSessionState(state: SessionState) {
        SessionManager.getInstance().setState(state)
    }

    fun clearSession() {
        // After this, the next driverUser read creates a fresh unsaved `Taxista`.
        cachedUser = null
        cachedToken = null
        SessionManager.getInstance().clearSession()
        AppPreferences.getInstance().token = null
    }

    /**
     * save() returns only SUCCESS, ERROR and ERROR_INVALID_REFERRER.
     */
    enum class SaveResult {
        SUCCESS,
        ERROR,
        ERROR_INVALID_REFERRER,
        INVALID_SESSION_TOKEN,
        IO_EXCEPTION,
        GLOBAL_ERROR
    }

    const val DRIVER_PIN = "driver"
}
