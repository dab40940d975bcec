/*
 * Builds and posts the app's notifications on three channels. A low-importance, ongoing channel
 * serves the tracking service, a high-importance one serves ride requests and cancellations, and a
 * default one serves chat and push messages. Every builder calls register first, so the channels
 * exist even when nothing created them earlier. A new request notification also records the
 * request id and time through setRideRequest. getRemainingTime later compares that time with the
 * configured accept time.
 */
package com.quaderio.core

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import com.mobapps.driver.gocar.R
import com.quaderio.core.config.AppConfigHolder
import com.quaderio.ui.main.MainActivity

/**
 * The app's notifications: the tracking service's, chat messages, new ride requests, rides
 * canceled by the passenger and plain push messages. Also remembers when the last request was
 * announced, so the request screen counts down only what is left of the accept time.
 */
object NotificationHelper {
    private const val CHANNEL_SERVICE = "service"
    private const val CHANNEL_RIDES = "rides"
    private const val CHANNEL_MESSAGES = "messages"
    /**
     * The ids are fixed, so a new message, request or cancellation notification replaces the
     * previous one of its kind instead of stacking.
     */
    private const val ID_MESSAGE = 201
    private const val ID_NEW_REQUEST = 202
    private const val ID_RIDE_CANCELED = 203

    private var rideRequestId: String? = null
    private var rideRequestTime: Long? = null

    /**
     * Creates the notification channels (Android 8 and later).
     */
    fun register(context: Context) {
        // Channels don't exist before Android 8; on those versions the builder's channel id is not
        // used.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Creating a channel that already exists keeps the user's settings for it, so register can
        // run before every notification.
        manager.createNotificationChannel(
            NotificationChannel(
                CHANNEL_SERVICE, context.getString(R.string.notification_channel_service),
                NotificationManager.IMPORTANCE_LOW
            )
        )
        manager.createNotificationChannel(
            NotificationChannel(
                CHANNEL_RIDES, context.getString(R.string.notification_channel_rides),
                NotificationManager.IMPORTANCE_HIGH
            )
        )
        manager.createNotificationChannel(
            NotificationChannel(
                CHANNEL_MESSAGES, context.getString(R.string.notification_channel_messages),
                NotificationManager.IMPORTANCE_DEFAULT
            )
        )
    }

    /**
     * setOngoing keeps the notification from being swiped away, and inRide picks the in-ride text
     * over the online one.
     */
    fun buildForegroundNotification(context: Context, inRide: Boolean): Notification {
        register(context)
        return NotificationCompat.Builder(context, CHANNEL_SERVICE)
            .setSmallIcon(R.drawable.ic_stat_notification)
            .setContentTitle(context.getString(R.string.app_name))
            .setContentText(
                context.getString(
                    if (inRide) R.string.notification_service_in_ride else R.string.notification_service_online
                )
            )
            .setOngoing(true)
            .setContentIntent(pendingIntent(context, Intent(context, MainActivity::class.java)))
            .build()
    }

    fun showMessageNotification(context: Context, text: String) {
        show(
            context, ID_MESSAGE, CHANNEL_MESSAGES,
            context.getString(R.string.notification_new_message), text,
            Intent(context, MainActivity::class.java)
        )
    }

    /**
     * Announces the current request; tapping it (or the full-screen intent) opens the request.
     */
    fun showNewRequestNotification(context: Context) {
        // With no stored request the id is "", not null, so the countdown still starts from now.
        setRideRequest(AppPreferences.getInstance().getRide("currentRequest")?.rideId ?: "")
        register(context)
        // The same PendingIntent serves both the tap and the full-screen intent.
        val intent = pendingIntent(context, MainActivity.newRequestIntent(context))
        val notification = NotificationCompat.Builder(context, CHANNEL_RIDES)
            .setSmallIcon(R.drawable.ic_stat_notification)
            .setContentTitle(context.getString(R.string.notification_new_request))
            .setContentText(context.getString(R.string.notification_new_request_text))
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setCategory(NotificationCompat.CATEGORY_CALL)
            .setAutoCancel(true)
            .setContentIntent(intent)
            .setFullScreenIntent(intent, true)
            .build()
        NotificationManagerCompat.from(context).notify(ID_NEW_REQUEST, notification)
    }

    /**
     * A second ride canceled only informs; otherwise tapping opens the canceled-ride screen.
     */
    fun showRideCanceledNotification(context: Context, isSecondRide: Boolean) {
        show(
            context, ID_RIDE_CANCELED, CHANNEL_RIDES,
            context.getString(R.string.notification_ride_canceled),
            context.getString(
                if (isSecondRide) R.string.notification_second_ride_canceled_text
                else R.string.notification_ride_canceled_text
            ),
            if (isSecondRide) Intent(context, MainActivity::class.java) else MainActivity.rideCanceledIntent(context)
        )
    }

    fun showNotification(context: Context, title: String?, message: String, intent: Intent) {
        // The id comes from the message text, so a push with the same text replaces the earlier
        // one while different texts stack. A null title falls back to the app name.
        show(
            context, message.hashCode(), CHANNEL_MESSAGES,
            title ?: context.getString(R.string.app_name), message, intent
        )
    }

    /**
     * Remembers the request being announced (now), or forgets it (null).
     */
    fun setRideRequest(rideId: String?) {
        rideRequestId = rideId
        // The time is taken at this call, not when the request was created, so the countdown runs
        // from the moment of the notification.
        rideRequestTime = if (rideId == null) null else System.currentTimeMillis()
    }

    /**
     * What is left, in ms, of the accept time of the announced request; null when none is.
     */
    fun getRemainingTime(): Long? {
        val since = rideRequestTime ?: return null
        // timeAccept is taken as milliseconds. Example: a timeAccept of 30000 and a request
        // announced 12000 ms ago leave 18000. A request announced 40000 ms ago gives 0, never a
        // negative number.
        val left = AppConfigHolder.getConfig().timeAccept - (System.currentTimeMillis() - since)
        return if (left > 0) left else 0L
    }

    private fun show(context: Context, id: Int, channel: String, title: String, text: String, intent: Intent) {
        register(context)
        val notification = NotificationCompat.Builder(context, channel)
            .setSmallIcon(R.drawable.ic_stat_notification)
            .setContentTitle(title)
            .setContentText(text)
            .setStyle(NotificationCompat.BigTextStyle().bigText(text))
            .setAutoCancel(true)
            .setContentIntent(pendingIntent(context, intent))
            .build()
        NotificationManagerCompat.from(context).notify(id, notification)
    }

    /**
     * Every PendingIntent uses request code 0 with FLAG_UPDATE_CURRENT. Intents that
     * Intent.filterEquals treats as equal therefore share one PendingIntent, and the newest extras
     * replace the older ones. FLAG_IMMUTABLE is required from Android 12. addFlags changes the
     * caller's intent itself.
     */
    private fun pendingIntent(context: Context, intent: Intent): PendingIntent =
        PendingIntent.getActivity(
            context, 0, intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
}
