/*
 * Lists credit usage entries, one row per entry, in the order of the given list. Date and status
 * are shown as given. The balances and the ride line are filled into string resources: balance
 * before, amount debited and balance after, then the ride id and the offline flag.
 */
package com.quaderio.ui.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.mobapps.driver.gocar.R
import com.quaderio.ui.credits.CreditsActivity

class CreditsUsageLogAdapter(private val items: List<CreditsActivity.CreditsUsageItem>) :
        RecyclerView.Adapter<CreditsUsageLogAdapter.Holder>() {

    /**
     * The four text views are looked up once per inflated row, so rebinding does no lookups.
     */
    class Holder(view: View) : RecyclerView.ViewHolder(view) {
        val date: TextView = view.findViewById(R.id.creditsLogDate)
        val status: TextView = view.findViewById(R.id.creditsLogStatus)
        val values: TextView = view.findViewById(R.id.creditsLogValues)
        val ride: TextView = view.findViewById(R.id.creditsLogRide)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
            Holder(LayoutInflater.from(parent.context).inflate(R.layout.item_credits_usage_log, parent, false))

    override fun getItemCount() = items.size

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val item = items[position]
        val context = holder.itemView.context
        holder.date.text = item.createdAt
        holder.status.text = item.status
        holder.values.text = context.getString(R.string.credits_usage_log_values, item.previousBalance, item.debitedAmount, item.subsequentBalance)
        holder.ride.text = context.getString(R.string.credits_usage_log_ride, item.rideId, item.isOfflineRide)
    }
}
