/*
 * Shows saved notifications as a list and opens a selected one in a detail fragment inside a frame
 * beside it. onCreate either opens the detail straight away or asks the presenter to load
 * notifications, which reports back through showNotifications or showEmptyState. Opening the
 * detail expands the frame and fades the list out. While the frame is visible, back or up reverses
 * that, and only otherwise leaves the activity.
 */
package com.quaderio.ui.notification

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.isVisible
import androidx.recyclerview.widget.LinearLayoutManager
import com.mobapps.driver.gocar.R
import com.quaderio.data.db.AppRoomDatabase
import com.quaderio.data.db.models.Notification
import com.quaderio.ui.adapters.NotificationAdapter
import com.quaderio.utils.expandWidth
import com.quaderio.utils.fadeOut
import kotlinx.android.synthetic.main.activity_notification_history.*

class NotificationHistoryActivity : AppCompatActivity(), NotificationHistoryView, NotificationAdapter.NotificationListener {
    // Built with this activity as its view, so its results arrive through the
    // NotificationHistoryView overrides below.
    private val presenter = NotificationHistoryPresenter(this)

    private fun setupActionBar() {
        supportActionBar?.run {
            setDisplayShowHomeEnabled(true)
            setDisplayHomeAsUpEnabled(true)
            title = getString(R.string.activity_history_notification_title)
        }
    }

    override fun showNotifications(notificationList: List<Notification>, isFromNotificationBar: Boolean) {
        this.notificationList.run {
            layoutManager = LinearLayoutManager(this@NotificationHistoryActivity)
            // The activity is passed to the adapter and implements its listener, so a tapped row
            // comes back through onNotificationSelected.
            adapter = NotificationAdapter(notificationList.toTypedArray(), this@NotificationHistoryActivity,
                    isFromNotificationBar)
            adapter?.notifyDataSetChanged()
            expandWidth()
        }

    }

    override fun showEmptyState() {
        emptyNotificationListWarning.expandWidth()
    }

    override fun onNotificationSelected(notification: Notification) {
        showNotificationDetail(notification)
    }

    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }

    override fun onBackPressed() {
        // The frame's visibility is the only record of whether a detail is open, so back closes
        // the detail instead of finishing.
        if (notificationHistoryFrame.isVisible) {
            notificationHistoryFrame.fadeOut()
            notificationList.expandWidth()
        } else {
            super.onBackPressed()
        }
    }

    private fun showNotificationDetail(notification: Notification) {
        // Added rather than replaced, tagged with the fragment's class name, into the frame that
        // is expanded just below.
        NotificationDetailFragment.newInstance(notification).run {
            this@NotificationHistoryActivity.supportFragmentManager.beginTransaction()
                    .add(R.id.notificationHistoryFrame, this, NotificationDetailFragment::class.java.simpleName)
                    .commit()
        }

        notificationHistoryFrame.expandWidth()
        notificationList.fadeOut()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_notification_history)

        setupActionBar()
        // Opened from an alert: go straight to the notification's detail instead of the list
        if (intent.hasExtra("alert")) {
            showNotificationDetail(presenter.findNotification(AppRoomDatabase.get(this)))
        } else {
            presenter.updateNotifications(AppRoomDatabase.get(this))
        }
    }

    companion object {
        fun newIntent(context: Context?, message: String?) : Intent{
            val intent = Intent(context, NotificationHistoryActivity::class.java)
            // onCreate checks only that this key exists, so the message value itself is not read
            // there.
            intent.putExtra("alert", message)
            return intent
        }
    }
}
