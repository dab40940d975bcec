/*
 * Sets a notification's read flag to true in the database, matched by its id through the DAO.
 */
package com.quaderio.ui.notification

import com.quaderio.data.db.AppRoomDatabase
import com.quaderio.data.db.models.Notification

class NotificationReadMarker {
    fun markAsRead(appRoomDatabase: AppRoomDatabase, notification: Notification) {
        appRoomDatabase.notificationDao().updateWasReadToTrue(notification.id)
    }
}
