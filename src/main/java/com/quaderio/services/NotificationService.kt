/*
 * Receives Firebase Cloud Messaging pushes and routes each one by its payload, doing nothing
 * unless a Parse user is signed in. A payload with rideId and status drives RideManager. A new
 * request is continued and then opened in MainActivity, or shown as a notification on one device
 * maker when the app is in the background. A client cancellation is applied and reported either as
 * a notification or as a screen. Otherwise a body field is stored in the notification history
 * table and shown, and a forceUpdate action records its version and intensity in preferences.
 * Refreshed tokens are forwarded to Driver.
 */
package com.quaderio.services

import android.os.Build
import android.util.Log
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.quaderio.MobAppsApplication
import com.quaderio.core.AppPreferences
import com.quaderio.core.Driver
import com.quaderio.core.NotificationHelper
import com.quaderio.core.RideManager
import com.quaderio.data.ParseRide
import com.quaderio.data.db.AppRoomDatabase
import com.quaderio.data.db.models.Notification
import com.quaderio.ui.main.MainActivity
import com.quaderio.ui.notification.NotificationHistoryActivity
import com.parse.ParseUser
import java.util.Date

class NotificationService : FirebaseMessagingService() {

    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        super.onMessageReceived(remoteMessage)
        Log.d(TAG, "onMessageReceived: " + remoteMessage.data)
        // Messages that arrive with no signed-in user are ignored entirely, including force-update
        // ones.
        if (ParseUser.getCurrentUser() != null) {
            val rideId = remoteMessage.data["rideId"]
            val stringStatus = remoteMessage.data["status"]
            // rideId and status take precedence: a payload that carries both is never handled as a
            // text or update message, even if it also has a body.
            if (rideId != null && stringStatus != null) {
                // Statuses other than a new request or a client cancellation fall through with no
                // action.
                when (ParseRide.Status.from(stringStatus)) {
                    is ParseRide.Status.NewRequest -> {
                        RideManager.continueRequest(
                            rideId,
                            object : RideManager.CancellationCallback {
                                override fun onResult(isSecondRide: Boolean) {
                                    Log.d(TAG, "continueRequest: isSecondRide=$isSecondRide")
                                    // In the foreground, the new request screen opens directly.
                                    if (MobAppsApplication.isInForeground()) {
                                        this@NotificationService.startActivity(
                                            MainActivity.newRequestIntent(this@NotificationService)

                                        )
                                    } else {
                                        // When the app is in the background and the manufacturer
                                        // matches this name case-insensitively, a notification is
                                        // shown instead; all other devices start the activity
                                        // directly.
                                        if (Build.MANUFACTURER.equals(
                                                "xiaomi",
                                                ignoreCase = true
                                            )
                                        ) {
                                            NotificationHelper.showNewRequestNotification(this@NotificationService)
                                        } else {
                                            this@NotificationService.startActivity(
                                                MainActivity.newRequestIntent(this@NotificationService)

                                            )
                                        }
                                    }
                                }
                            }
                        )
                    }

                    is ParseRide.Status.CanceledByClient -> {
                        RideManager.cancelRequest(rideId, object : RideManager.CancellationCallback {
                            override fun onResult(isSecondRide: Boolean) {
                                Log.d(TAG, "continueRequest: isSecondRide=$isSecondRide")
                                // A cancelled second ride only gets a notification and leaves the
                                // current screen alone; a cancelled main ride opens the
                                // cancellation screen.
                                if (isSecondRide)
                                    NotificationHelper.showRideCanceledNotification(
                                        this@NotificationService,
                                        true
                                    )
                                else
                                    this@NotificationService.startActivity(
                                        MainActivity.rideCanceledIntent(this@NotificationService)

                                    )
                            }
                        })
                    }
                }
            } else if (remoteMessage.data["body"] != null) {
                Log.d(
                    TAG,
                    "Message Notification Body: " + remoteMessage.data["body"]
                )
                val title = remoteMessage.data["title"]
                // body was checked non-null above, so message holds its text; title may still be
                // null.
                val message = remoteMessage.data["body"].toString()
                // The message is stored in the history database before it is shown, and the
                // notification's intent opens the history screen with the same message.
                AppRoomDatabase.get(this).notificationDao().insert(
                    Notification(
                        title = title,
                        message = message,
                        date = Date().time,
                        type = 9
                    )
                )
                NotificationHelper.showNotification(
                    this,
                    title,
                    message,
                    NotificationHistoryActivity.newIntent(
                        this,
                        message
                    )
                )
            } else if (remoteMessage.data["action"] == "forceUpdate") {
                val versionCode = remoteMessage.data["versionCode"]
                if (versionCode != null) {
                    // versionCode must be numeric, since toInt throws NumberFormatException
                    // otherwise and ends the handler before the intensity is saved.
                    AppPreferences.getInstance().setForceUpdateVersion(versionCode.toInt())
                    AppPreferences.getInstance().setForceUpdateIntensity(remoteMessage.data["intensity"])
                    // In the background only the preferences change, and no screen is opened.
                    if (MobAppsApplication.isInForeground())
                        startActivity(
                            MainActivity.forceUpdateIntent(this)
                        )
                }
            }
        }
    }

    override fun onNewToken(token: String) {
        super.onNewToken(token)
        Log.d(TAG, "onNewToken: $token")
        // Passes every refreshed token to Driver.
        Driver.updateDeviceToken(token)
    }

    companion object {
        private const val TAG = "NotificationService"
    }
}
