/*
 * NotificationHistoryPresenter uses this contract to show the list or the empty state and to read
 * the screen's launching intent.
 */
package com.quaderio.ui.notification

import android.content.Intent
import com.quaderio.data.db.models.Notification

interface NotificationHistoryView {
    /**
     * The presenter's refresh always sends false for the flag.
     */
    fun showNotifications(notificationList: List<Notification>, isFromNotificationBar: Boolean)

    fun showEmptyState()

    /**
     * The activity's own intent: its "alert" extra is the message of the notification to open.
     */
    fun getIntent(): Intent
}
