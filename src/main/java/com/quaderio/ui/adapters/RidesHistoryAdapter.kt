/*
 * Shows ride history rows and loading rows from one list of rides. The list is held by reference,
 * so the caller adds or removes rides and the null entry and then notifies the adapter. Each ride
 * row shows date, destination and payment value in the device's currency format, and taps go to
 * the listener.
 */
package com.quaderio.ui.adapters

import android.text.format.DateFormat
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.mobapps.driver.gocar.R
import com.quaderio.data.ParseRide
import java.text.NumberFormat

/**
 * Ride rows; a trailing null is the loading row of the next page.
 */
class RidesHistoryAdapter(
        private val rides: ArrayList<ParseRide?>,
        private val listener: OnItemClickListener
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    interface OnItemClickListener {
        fun onRideClicked(ride: ParseRide)
    }

    class RideHolder(view: View) : RecyclerView.ViewHolder(view) {
        val date: TextView = view.findViewById(R.id.rideHistoryDate)
        val destination: TextView = view.findViewById(R.id.rideHistoryDestination)
        val value: TextView = view.findViewById(R.id.rideHistoryValue)
    }

    class LoadingHolder(view: View) : RecyclerView.ViewHolder(view)

    /**
     * The type comes from the entry alone, so a null at any position, not just the end, becomes a
     * loading row.
     */
    override fun getItemViewType(position: Int) = if (rides[position] == null) VIEW_LOADING else VIEW_RIDE

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        return if (viewType == VIEW_LOADING) LoadingHolder(inflater.inflate(R.layout.item_loading, parent, false))
        else RideHolder(inflater.inflate(R.layout.item_ride_history, parent, false))
    }

    override fun getItemCount() = rides.size

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // Loading rows have nothing to bind.
        val ride = rides[position] ?: return
        if (holder is RideHolder) {
            // dd/MM/yyyy HH:mm gives two-digit day and month, a four-digit year and 24-hour time.
            holder.date.text = DateFormat.format("dd/MM/yyyy HH:mm", ride.createdAt)
            holder.destination.text = ride.addressDestinationText
            holder.value.text = NumberFormat.getCurrencyInstance().format(ride.paymentValue)
            holder.itemView.setOnClickListener { listener.onRideClicked(ride) }
        }
    }

    companion object {
        /**
         * onCreateViewHolder treats every type except VIEW_LOADING as a ride row.
         */
        private const val VIEW_RIDE = 0
        private const val VIEW_LOADING = 1
    }
}
