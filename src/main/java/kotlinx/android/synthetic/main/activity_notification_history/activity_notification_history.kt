// View accessors of layout activity_notification_history (what the kotlinx.android.synthetic plugin made): each looks
// the view up by its id in the activity's view.
package kotlinx.android.synthetic.main.activity_notification_history

import android.app.Activity
import android.view.View
import android.widget.FrameLayout
import androidx.recyclerview.widget.RecyclerView
import com.mobapps.driver.gocar.R

/**
 * Each read walks the view tree again; a missing id throws because the property type is non-null.
 */
val Activity.notificationList: RecyclerView
    get() = findViewById(R.id.notificationList)

val Activity.emptyNotificationListWarning: View
    get() = findViewById(R.id.emptyNotificationListWarning)

/**
 * Cast to FrameLayout by inference from the declared type, so another view class under this id
 * fails at read time.
 */
val Activity.notificationHistoryFrame: FrameLayout
    get() = findViewById(R.id.notificationHistoryFrame)
