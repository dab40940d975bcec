/*
 * Binds a fixed array of notifications to rows showing title, message and date. A tapped row is
 * reported to the listener with its notification.
 */
package com.quaderio.ui.adapters

import android.graphics.Typeface
import android.text.format.DateFormat
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.mobapps.driver.gocar.R
import com.quaderio.data.db.models.Notification
import java.util.Date

/**
 * Unread notifications show in bold.
 */
class NotificationAdapter(
        private val notifications: Array<Notification>,
        private val listener: NotificationListener,
        isFromNotificationBar: Boolean
) : RecyclerView.Adapter<NotificationAdapter.Holder>() {

    interface NotificationListener {
        fun onNotificationSelected(notification: Notification)
    }

    class Holder(view: View) : RecyclerView.ViewHolder(view) {
        val title: TextView = view.findViewById(R.id.notificationTitle)
        val message: TextView = view.findViewById(R.id.notificationMessage)
        val date: TextView = view.findViewById(R.id.notificationDate)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
            Holder(LayoutInflater.from(parent.context).inflate(R.layout.item_notification, parent, false))

    override fun getItemCount() = notifications.size

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val notification = notifications[position]
        holder.title.text = notification.title
        holder.message.text = notification.message
        // createdAt is read by Date as milliseconds since the epoch, shown as two-digit day and
        // month, four-digit year and 24-hour time.
        holder.date.text = DateFormat.format("dd/MM/yyyy HH:mm", Date(notification.createdAt))
        // Only wasRead equal to 0 is bold; any other number counts as read.
        holder.title.setTypeface(null, if (notification.wasRead == 0) Typeface.BOLD else Typeface.NORMAL)
        // The click listener is set anew on every bind, so a recycled row reports the notification
        // it now shows, not an earlier one.
        holder.itemView.setOnClickListener { listener.onNotificationSelected(notification) }
    }
}
