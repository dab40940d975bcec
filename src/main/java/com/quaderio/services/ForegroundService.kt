/*
 * Runs as a foreground service that records the device's location against whichever current ride,
 * current request or taximeter ride is stored in AppPreferences. Location updates arrive through
 * the LocationService listener. Each update is timestamped with TrueTime, falling back to the
 * device clock, and saved as a Track row in the Room database. For the current ride and request,
 * each update also starts a coroutine that pushes the last known location to the realtime channel.
 * Connection and hub listeners are added only if a ride is in progress when the service is
 * created, and ride messages that are not silent become notifications.
 */
package com.quaderio.services

import android.app.Service
import android.content.Intent
import android.os.IBinder
import android.util.Log
import com.instacart.library.truetime.TrueTimeRx
import com.quaderio.core.config.AppConfigHolder
import com.quaderio.core.AppPreferences
import com.quaderio.core.ConnectionManager
import com.quaderio.core.CoreHub
import com.quaderio.core.Driver
import com.quaderio.core.LocationService
import com.quaderio.core.NotificationHelper
import com.quaderio.core.RideManager
import com.quaderio.data.ParseRide
import com.quaderio.data.db.AppRoomDatabase
import com.quaderio.data.db.models.Track
import com.quaderio.services.realtime.RealtimeManager
import com.quaderio.utils.toUtcDate
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.json.JSONObject
import java.util.Date

class ForegroundService : Service(), ConnectionManager.MessageListener,
    LocationService.RideListener, CoreHub.ConnectivityListener {
    private var locationService: LocationService? = null
    override fun onBind(intent: Intent): IBinder? {
        Log.d(TAG, "onBind: ")
        return null
    }

    override fun onCreate() {
        super.onCreate()
        Log.d(TAG, "onCreate: ")
        // Promotes the service to the foreground straight away, with a notification built for
        // whether a ride is active at this moment.
        startForeground(
            SERVICE_NOTIFICATION_ID,
            NotificationHelper.buildForegroundNotification(this, RideManager.isInRide())
        )
        // Checked only once, here: if a ride starts after the service is created, this code does
        // not add these listeners.
        if (RideManager.isInRide()) {
            ConnectionManager.addListener(this)
            CoreHub.addListener(this)
        }
        LocationService.addListener(this)
        locationService = LocationService
    }

    override fun onDestroy() {
        Log.d(TAG, "onDestroy: ")
        super.onDestroy()
        // Detaches this service from the connection, hub and location listener sets so they stop
        // calling it after destruction.
        ConnectionManager.removeListener(this)
        CoreHub.instance.unregister(this)
        LocationService.removeListener(this)

    }

    override fun onConnectivityChanged(connected: Boolean, airplaneModeOn: Boolean) {
        // Follows network state: the ride connection is opened when connectivity returns and
        // closed when it is lost, and airplaneModeOn is not consulted.
        if (connected) ConnectionManager.connect() else ConnectionManager.disconnect()
    }

    override fun onRealtimeEnabledChanged(enabled: Boolean) {
    }

    override fun onLocationStatusChanged() {
        // Ignored
    }

    override fun onAccuracyModeChanged(enabled: Boolean, highAccuracyMode: Boolean) {
        // Ignored
    }

    override fun onRideMessage(message: ConnectionManager.Message) {
        // Silent messages are dropped; any other message is shown as a notification with its text.
        if (!message.isSilent) {
            NotificationHelper.showMessageNotification(this, message.text)
        }
    }

    override fun onMockLocationDetected() {
        Log.d(TAG, "onMockLocationDetected: ")

    }

    /**
     * Each call launches its own coroutine on the IO dispatcher and returns the Job without
     * waiting, so the caller's save runs independently of the send.
     */
    private fun sendRealtimeLocation(rideId: String) = CoroutineScope(Dispatchers.IO).launch {
        Log.d(TAG, "realtimeLocation send rideId:$rideId")
        try {
            // Returns without sending anything when realtime is disabled in the config or no last
            // location is known yet.
            if (!AppConfigHolder.getConfig().realTimeIsEnable) return@launch
            val actualLocation = LocationService.getLastLocation() ?: return@launch
            val locationReferences = HashMap<String, String?>()
            locationReferences["SERVER_URL_KEY"] = AppConfigHolder.getConfig().urlRealTimeAlternative
            // The routing key is the ride id with a fixed suffix appended, and the connection name
            // is the driver id joined to a suffix with a dash.
            locationReferences["ROUTING_KEY"] = rideId + "gocar"
            locationReferences["CONNECTION_NAME"] = Driver.driverId + "-gocar"

            // Sends LocationService's last known location rather than the update passed to
            // onLocationChanged, so the values can differ from the Track row that is saved.
            RealtimeManager.getInstance().connect(locationReferences).send(
                JSONObject().apply {
                    put("type", "location")
                    put("lat", actualLocation.latitude)
                    put("lng", actualLocation.longitude)
                    put("rotation", actualLocation.bearing)
                    put("speed", actualLocation.speed)
                }
            )

        } catch (ex: Exception) {
            // Failures in reading the config, connecting or sending are only printed, and the
            // location is not sent again.
            ex.printStackTrace()
        }
    }

    override fun onLocationChanged(locationUpdate: LocationService.LocationUpdate) {
        Log.d(TAG, "onLocationChanged: ")
        // TrueTime gives a network-synced clock; if it throws, for example before it has been
        // initialised, the device clock is used instead.
        var actualDate = try {
            TrueTimeRx.now().toUtcDate()
        } catch (ex: Exception) {
            Log.d(TAG, "onLocationChanged Error")
            Date().toUtcDate()
        }
        Log.d(TAG, "onLocationChanged actualTime:$actualDate")
        // If the UTC conversion yields null, nothing is saved for this update.
        if (actualDate == null) {
            return
        } else {
            // All three ride kinds share this try, so an exception while handling one skips the
            // ones after it for this update.
            try {
                // Current RIDE Location
                AppPreferences.getInstance().getRide("currentRide")?.let { rideData ->
                    if (rideData.status !is ParseRide.Status.ConfirmPriceLocal &&
                        rideData.status !is ParseRide.Status.Completed
                    ) {

                        // Only rides that have not yet reached local price confirmation or
                        // completion get here; the status picks the track name.
                        val type = trackNameFor(rideData.status)
                        Log.d(TAG, "onLocationChanged: saving location type:$type  Time:$actualDate")
                        // For the current ride, the realtime send starts before the local save,
                        // and a missing rideId skips both.
                        rideData.rideId?.let { rideId ->
                            sendRealtimeLocation(rideId)
                            saveLocation(rideId, type, actualDate.time, locationUpdate)
                        }
                    }
                }

                // Current REQUEST Location
                AppPreferences.getInstance().getRide("currentRequest")?.let { requestData ->

                    if (requestData.isActive) {
                        // A request is tracked only while it is active, with no status filter,
                        // unlike the current ride.
                        val type = trackNameFor(requestData.status)
                        Log.d(
                            TAG,
                            "onLocationChanged: saving second Ride location type:$type  Time:$actualDate"
                        )
                        requestData.rideId?.let { rideId ->
                            saveLocation(rideId, type, actualDate.time, locationUpdate)
                            sendRealtimeLocation(rideId)
                        }
                    }

                }
                // Current TAXIMETER Location
                AppPreferences.getInstance().getRide("currentTaximeterRide")?.let { rideData ->
                    if (rideData.status !is ParseRide.Status.ConfirmPriceLocal &&
                        rideData.status !is ParseRide.Status.Completed
                    ) {
                        // Taximeter rides need both an open status and isActive to get a row with
                        // a track name, and they are never sent to realtime.
                        if (rideData.isActive) {
                            val type = trackNameFor(rideData.status)
                            Log.d(TAG, "onLocationChanged: saving Taximeter Ride location type:$type  Time:$actualDate")
                            rideData.rideId?.let { rideId ->
                                saveLocation(rideId, type, actualDate.time, locationUpdate)
                            }
                        }
                    }
                    rideData.rideId?.let { rideId ->
                        saveLocation(rideId, "", actualDate.time, locationUpdate)
                    }
                }
            } catch (ex: Exception) {
                Log.d(TAG, "ERROR message:" + ex.message)
                ex.printStackTrace()
            }
        }


    }

    /**
     * Maps the pre-pickup statuses (Accepted, WaitingClient, ConfirmWaitingClient) to "track1" and
     * every other status to "track2"; for example, Completed gives "track2".
     */
    private fun trackNameFor(status: ParseRide.Status) = when (status) {
        is ParseRide.Status.Accepted,
        is ParseRide.Status.WaitingClient,
        is ParseRide.Status.ConfirmWaitingClient -> "track1"
        else -> "track2"
    }

    /**
     * Inserts one Track row on the calling thread, storing speed, accuracy and rotation as their
     * string forms.
     */
    private fun saveLocation(
        rideId: String,
        type: String,
        actualDate: Long,
        locationUpdate: LocationService.LocationUpdate
    ) {
        AppRoomDatabase.get(this).trackDAO().insert(
            Track(
                latitude = locationUpdate.latitude,
                longitude = locationUpdate.longitude,
                rideId = rideId,
                type = type,
                date = actualDate,
                speed = locationUpdate.speed.toString(),
                accuracy = locationUpdate.accuracy.toString(),
                rotation = locationUpdate.rotation.toString()
            )
        )
    }

    companion object {
        private const val TAG = "ForegroundService"
        /**
         * Id passed to startForeground; Android requires it to be non-zero.
         */
        private const val SERVICE_NOTIFICATION_ID = 101
    }
}
