// View accessors of layout activity_credits (what the kotlinx.android.synthetic plugin made): each looks
// the view up by its id in the activity's view.
package kotlinx.android.synthetic.main.activity_credits

import android.app.Activity
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.mobapps.driver.gocar.R

/**
 * Looked up again on every read; keep it in a local when it is used several times in a row.
 */
val Activity.creditsAmountValue: TextView
    get() = findViewById(R.id.creditsAmountValue)

val Activity.creditsUsageLogContent: View
    get() = findViewById(R.id.creditsUsageLogContent)

val Activity.creditsUsageLogLoading: View
    get() = findViewById(R.id.creditsUsageLogLoading)

/**
 * If no view has this id, findViewById returns null and the non-null property type makes the read
 * throw.
 */
val Activity.listCreditUsageLog: RecyclerView
    get() = findViewById(R.id.listCreditUsageLog)

val Activity.noCreditsText: View
    get() = findViewById(R.id.noCreditsText)

val Activity.noCreditsUsageLogList: View
    get() = findViewById(R.id.noCreditsUsageLogList)

/**
 * Declared as View, so only generic members such as click listeners and visibility are reachable.
 */
val Activity.rechargeCreditsButton: View
    get() = findViewById(R.id.rechargeCreditsButton)
