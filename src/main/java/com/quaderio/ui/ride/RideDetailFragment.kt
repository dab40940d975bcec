/*
 * Shows one past ride. newInstance stores the ride's id and flags, and onViewCreated fetches the
 * ride again from Parse on the IO dispatcher, together with its payment method and service
 * pointers, then fills the text views on the main thread. The coroutine runs in a MainScope owned
 * by the fragment and cancelled in onDestroy. A failed fetch writes an error message into the
 * origin field and leaves the other fields as the layout set them.
 */
package com.quaderio.ui.ride

import android.os.Bundle
import android.text.format.DateFormat
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.mobapps.driver.gocar.R
import com.parse.ParseObject
import com.quaderio.data.ParseRide
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.text.NumberFormat

/**
 * A ride of the history (`Corrida`, or `CorridaOffline` for a taximeter ride), fetched whole.
 */
class RideDetailFragment : Fragment() {

    /**
     * Lives as long as the fragment and is cancelled in onDestroy, which stops any fetch still
     * running.
     */
    private val scope = MainScope()

    override fun onDestroy() {
        super.onDestroy()
        scope.cancel()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
            inflater.inflate(R.layout.fragment_ride_detail, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val args = requireArguments()
        // The flag picks the Parse class, because the id alone cannot tell the two apart.
        val className = if (args.getBoolean(ARG_TAXIMETER)) "CorridaOffline" else "Corrida"
        scope.launch {
            val ride = try {
                withContext(Dispatchers.IO) {
                    // Builds a pointer from the stored id and fetches all its fields; a missing
                    // row throws and lands in the catch below.
                    ParseObject.createWithoutData(className, args.getString(ARG_RIDE_ID)).fetch<ParseObject>().also {
                        // The pointers are filled so that ParseRide can read the payment method
                        // and service names.
                        it.getParseObject("metodo_pagamento")?.fetchIfNeeded<ParseObject>()
                        it.getParseObject("servico")?.fetchIfNeeded<ParseObject>()
                    }.let { ParseRide(it) }
                }
            } catch (e: Exception) {
                e.printStackTrace()
                // Back on the main thread after withContext, so the view may be touched here.
                view.findViewById<TextView>(R.id.rideDetailOrigin).setText(R.string.fragment_ride_detail_load_error)
                return@launch
            }
            // Uses 24-hour form, so a ride at 2:05 PM shows 14:05.
            view.findViewById<TextView>(R.id.rideDetailDate).text = DateFormat.format("dd/MM/yyyy HH:mm", ride.createdAt)
            view.findViewById<TextView>(R.id.rideDetailOrigin).text = ride.addressOriginText
            view.findViewById<TextView>(R.id.rideDetailDestination).text = ride.addressDestinationText
            // Currency format of the default locale.
            view.findViewById<TextView>(R.id.rideDetailValue).text = NumberFormat.getCurrencyInstance().format(ride.paymentValue)
            view.findViewById<TextView>(R.id.rideDetailPaymentMethod).text = ride.paymentMethodText
            // A ride with no service shows an empty field.
            view.findViewById<TextView>(R.id.rideDetailService).text = ride.serviceName ?: ""
        }
    }

    companion object {
        private const val ARG_RIDE_ID = "rideId"
        private const val ARG_TAXIMETER = "isTaximeter"
        private const val ARG_FROM_BALANCE = "isFromBalance"

        fun newInstance(ride: ParseRide, isTaximeter: Boolean, isFromBalance: Boolean) = RideDetailFragment().apply {
            arguments = Bundle().apply {
                putString(ARG_RIDE_ID, ride.getId())
                putBoolean(ARG_TAXIMETER, isTaximeter)
                putBoolean(ARG_FROM_BALANCE, isFromBalance)
            }
        }
    }
}
