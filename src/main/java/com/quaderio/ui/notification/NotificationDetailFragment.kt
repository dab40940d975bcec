/*
 * Shows one stored notification passed in as a serialized argument. newInstance packs it into the
 * arguments bundle, and onViewCreated reads it back, fills the title, message and timestamp, then
 * hands it with the Room database to NotificationReadMarker. The fragment must be built through
 * newInstance, because onViewCreated requires the argument and casts it with no null check.
 */
package com.quaderio.ui.notification

import android.os.Bundle
import android.text.format.DateFormat
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.mobapps.driver.gocar.R
import com.quaderio.data.db.AppRoomDatabase
import com.quaderio.data.db.models.Notification
import java.util.Date

class NotificationDetailFragment : Fragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
            inflater.inflate(R.layout.fragment_notification_detail, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // requireArguments throws if no arguments were set, and the cast throws if the entry is
        // absent or of another type.
        val notification = requireArguments().getSerializable(ARG_NOTIFICATION) as Notification
        view.findViewById<TextView>(R.id.notificationDetailTitle).text = notification.title
        view.findViewById<TextView>(R.id.notificationDetailMessage).text = notification.message
        // createdAt is read as epoch milliseconds and printed in 24-hour form, e.g. a value of 0
        // shows 01/01/1970 00:00 in a UTC zone.
        view.findViewById<TextView>(R.id.notificationDetailDate).text = DateFormat.format("dd/MM/yyyy HH:mm", Date(notification.createdAt))
        // Opening the detail is what marks the notification read, and this runs again each time
        // the view is recreated.
        NotificationReadMarker().markAsRead(AppRoomDatabase.get(requireContext()), notification)
    }

    companion object {
        /**
         * The same key is used to write the argument in newInstance and to read it in
         * onViewCreated.
         */
        private const val ARG_NOTIFICATION = "notification"

        fun newInstance(notification: Notification) = NotificationDetailFragment().apply {
            arguments = Bundle().apply { putSerializable(ARG_NOTIFICATION, notification) }
        }
    }
}
