/*
 * DriverLog keeps one Parse object per driver per day that holds total working time, ride
 * counters, accepted and rejected ride ids, and a status history for each ride. initialize finds
 * that object by checking the local pin first and then the driver's newest remote record. It drops
 * the record if its date is before today's midnight and creates a fresh one in that case, then
 * converts counters stored in the old format. The event methods change the shared instance and pin
 * it locally, while only creation, migration and onStopWorking call save. Every member except
 * initialize, isInitialized and recordRideStatus reads the lateinit instance, so they need a
 * successful initialize first.
 */
package com.quaderio.core

import android.util.Log
import com.parse.ParseACL
import com.parse.ParseObject
import com.parse.ParseQuery
import com.parse.ParseUser
import org.json.JSONArray
import org.json.JSONObject
import java.util.Calendar
import java.util.Date

object DriverLog {

    /**
     * Set only by loadOrCreateLog; reading it before that throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var instance: ParseObject

    suspend fun initialize() {
        Log.d(TAG, "initialize: ")

        // Without a logged-in user nothing is loaded and instance stays unset.
        if (ParseUser.getCurrentUser() == null) {
            return
        }

        // The log query and a newly created log both reference the driver, so loading waits until
        // the driver manager reports it is initialized.
        if (DriverManager.refresh().isInitialized()) {
            loadOrCreateLog()
        }
    }

    fun isInitialized(): Boolean {
        return ::instance.isInitialized
    }

    private fun loadOrCreateLog() {

        Log.d(TAG, "load: ")

        var log: ParseObject? = null
        try {
            // fromPin searches only the local datastore, and first throws when nothing matches,
            // which is why a failure here is caught and treated as a missing log.
            log = ParseQuery.getQuery<ParseObject>(TAG).fromPin(TAG).first
        } catch (e: Exception) {
            Log.d(TAG, "load: not saved locally")
        }

        if (log == null) {
            try {
                // Fallback to the server: the most recently created log belonging to this driver.
                log = ParseQuery.getQuery<ParseObject>(TAG)
                    .whereEqualTo("taxista", DriverManager.getDriver())
                    .orderByDescending("createdAt").first
                Log.d(TAG, "load: loaded from remote server")
            } catch (e: Exception) {
                Log.d(TAG, "load: not saved remotely")
            }
        }

        // today becomes the start of the current day and is the cutoff for reusing a log.
        val today = Calendar.getInstance()
        today.set(
            today.get(Calendar.YEAR),
            today.get(Calendar.MONTH),
            today.get(Calendar.DAY_OF_MONTH),
            0, 0, 0
        )

        if (log != null) {
            val date = log.getDate("data")
            if (date != null) {
                // A log dated yesterday at 23:50 is before today's 00:00 and is discarded, while
                // one dated today at 00:10 is kept. A log with no date is also kept.
                if (date.before(Date(today.timeInMillis))) {
                    Log.d(TAG, "load: no longer valid")
                    // Removes the stale copy from the pin so the next fromPin lookup does not
                    // return it again.
                    log.unpin(TAG)
                    log = null
                }
            }
        }

        if (log == null) {
            Log.d(TAG, "load: creating new log")
            instance = ParseObject(TAG)
            instance.acl = ParseACL(ParseUser.getCurrentUser())
            instance.put("tempo_total_dia", 0) // tempo em milisegundo
            instance.put("data", Date())
            instance.put("taxista", DriverManager.getDriver())
            // Four counters all start at 0, and the ride event methods and getters below read and
            // increment these exact keys.
            instance.put(
                "quantidade_corridas",
                JSONObject("{ \"rides\": 0, \"acceptedRides\": 0, \"finishedRides\": 0, \"canceledRides\": 0 }")
            )
            // The new log is saved to the server before it is pinned locally.
            instance.save()
            instance.pin(TAG)
        } else {
            instance = log
        }

        // This runs for loaded and new logs alike, and a new log already has "rides", so it is
        // left unchanged.
        migrateLegacyRideCounts()
    }

    private fun migrateLegacyRideCounts() {
        // Converts a quantidade_corridas field saved in the old format

        instance.getJSONObject("quantidade_corridas")?.let { rides ->
            if (!rides.has("rides")) {
                // The old keys corridas and corridas_aceitas map to rides and acceptedRides, while
                // finishedRides and canceledRides start at 0. getInt throws if an old key is
                // absent.
                instance.put(
                    "quantidade_corridas",
                    JSONObject("{ \"rides\": ${rides.getInt("corridas")}, " +
                            "\"acceptedRides\": ${rides.getInt("corridas_aceitas")}, " +
                            "\"finishedRides\": 0, \"canceledRides\": 0 }")
                )
                instance.save()
                instance.pin(TAG)
            }
        }
    }

    fun onStartWorking() {
        Log.d(TAG, "onStartWorking: ")
        // The start time is stored in epoch milliseconds and the odometer is reset for the new
        // session.
        SessionManager.getInstance().startWorkingTime = Date().time
        SessionManager.getInstance().odometer = 0f
    }

    fun onStopWorking() {
        val startWorkingTime = SessionManager.getInstance().startWorkingTime

        Log.d(TAG, "onStopWorking: startWorkingTime=$startWorkingTime")

        // Setting startWorkingTime to -1 after stopping makes a repeated stop add nothing. For
        // example, a start at 1,000,000 ms and a stop at 1,600,000 ms add 600,000 ms.
        if (startWorkingTime > 0) {
            val workingTime = Date().time - startWorkingTime
            Log.d(TAG, "onStopWorking: workingTime=$workingTime")

            instance.increment("tempo_total_dia", workingTime)
            instance.pin(TAG)
            instance.save()

            SessionManager.getInstance().startWorkingTime = -1
        }
    }

    fun onNewRideRequest() {
        Log.d(TAG, "onNewRideRequest: ")

        // The counter is changed in the JSONObject and put back into the field, and the change is
        // only pinned, leaving upload to a later save.
        instance.getJSONObject("quantidade_corridas")?.let { rides ->
            rides.put("rides", rides.getInt("rides") + 1)
            instance.put("quantidade_corridas", rides)
            instance.pin(TAG)
        }
    }

    fun onNewRideAccepted(rideId: String) {
        Log.d(TAG, "onNewRideAccepted: ")

        instance.getJSONObject("quantidade_corridas")?.let { rides ->
            rides.put("acceptedRides", rides.getInt("acceptedRides") + 1)
            instance.put("quantidade_corridas", rides)
            // addUnique stores each ride id at most once, but the counter above still grows on
            // every call.
            instance.addUnique("acceptedRides", rideId)
            instance.pin(TAG)
        }
    }

    fun onNewRideRejected(rideId: String) {
        Log.d(TAG, "onNewRideRejected: ")

        instance.addUnique("rejectedRides", rideId)
        instance.pin(TAG)
    }

    fun onRideFinished() {
        Log.d(TAG, "onRideFinished: ")

        instance.getJSONObject("quantidade_corridas")?.let { rides ->
            rides.put("finishedRides", rides.getInt("finishedRides") + 1)
            instance.put("quantidade_corridas", rides)
            instance.pin(TAG)
        }
    }

    fun onRideCanceled() {
        Log.d(TAG, "onRideCanceled: ")

        instance.getJSONObject("quantidade_corridas")?.let { rides ->
            rides.put("canceledRides", rides.getInt("canceledRides") + 1)
            instance.put("quantidade_corridas", rides)
            instance.pin(TAG)
        }
    }

    val totalRides: Int
        get() {
            // Returns 0 when the counters field is missing, but getInt throws if the key itself is
            // absent.
            instance.getJSONObject("quantidade_corridas")?.let { rides ->
                return rides.getInt("rides")
            }

            return 0
        }

    val totalAcceptedRides: Int
        get() {
            instance.getJSONObject("quantidade_corridas")?.let { rides ->
                return rides.getInt("acceptedRides")
            }

            return 0
        }

    val totalFinishedRides: Int
        get() {
            instance.getJSONObject("quantidade_corridas")?.let { rides ->
                return rides.getInt("finishedRides")
            }

            return 0
        }

    val totalCanceledRides: Int
        get() {
            instance.getJSONObject("quantidade_corridas")?.let { rides ->
                return rides.getInt("canceledRides")
            }

            return 0
        }

    val workingTime: Long
        get() {
            return instance.getLong("tempo_total_dia")
        }

    /**
     * dailyLog maps each ride id to an object whose status array grows in call order. For example,
     * ACCEPTED then FINISHED for ride "r1" gives {"r1":{"status":["accepted","finished"]}}.
     * Changes are only pinned, and exceptions are printed instead of rethrown.
     */
    fun recordRideStatus(rideId: String, status: RideStatus) {
        try {
            if (isInitialized()) {
                val dailyLog = instance.getJSONObject("dailyLog") ?: JSONObject()

                if (dailyLog.has(rideId)) {
                    val rideLog = dailyLog.getJSONObject(rideId)
                    val statusList = rideLog.getJSONArray("status")
                    statusList.put(status.id)
                    rideLog.put("status", statusList)

                    dailyLog.put(rideId, rideLog)
                } else {
                    val rideLog = JSONObject()
                    val statusList = JSONArray().put(status.id)
                    rideLog.put("status", statusList)

                    dailyLog.put(rideId, rideLog)
                }

                instance.put("dailyLog", dailyLog)

                instance.pin(TAG)
            }
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
    }

    /**
     * id is the string appended to a ride's status array in dailyLog.
     */
    enum class RideStatus(val id: String) {
        ARRIVED("arrived"),
        ARRIVEDSHOWED("arrivedShowed"),
        ARRIVEDNOTSHOWED("arrivedNotShowed"),
        ARRIVED_DISTANT("arrivedDistant"),
        ACCEPTED("accepted"),
        REJECTED("rejected"),
        CANCELEDBYDRIVER("canceledByDriver"),
        CANCELEDBYPASSENGER("canceledByPassenger"),
        FINISHED("finished")
    }


    /**
     * TAG serves as the Parse class name, the pin label and the log tag.
     */
    private const val TAG = "DriverLog"
}
