/*
 * Reads every stored notification from the Room DAO and pushes either the list or the empty state
 * to the view. findNotification matches the launching intent's "alert" text against the same list.
 * Both methods query the database synchronously on whatever thread calls them.
 */
package com.quaderio.ui.notification

import com.quaderio.data.db.AppRoomDatabase
import com.quaderio.data.db.models.Notification

class NotificationHistoryPresenter(private val view: NotificationHistoryView) {

    /**
     * Newest first; none shows the empty state.
     */
    fun updateNotifications(appRoomDatabase: AppRoomDatabase) {
        val notifications = appRoomDatabase.notificationDao().getAllNotifications()
        // This path always passes false as isFromNotificationBar.
        if (notifications.isEmpty()) view.showEmptyState() else view.showNotifications(notifications, false)
    }

    /**
     * The newest stored notification with the message of the intent's "alert" extra.
     */
    fun findNotification(appRoomDatabase: AppRoomDatabase): Notification {
        val message = view.getIntent().getStringExtra("alert")
        val notifications = appRoomDatabase.notificationDao().getAllNotifications()
        // firstOrNull takes the first match in DAO order, so duplicate messages resolve to that
        // one. A null extra matches only a stored notification whose message is null. With no
        // match, an unsaved Notification is built with the current time.
        return notifications.firstOrNull { it.message == message }
                ?: Notification(title = null, message = message, date = System.currentTimeMillis(), type = 9)
    }
}
