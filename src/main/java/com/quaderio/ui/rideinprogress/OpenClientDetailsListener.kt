package com.quaderio.ui.rideinprogress

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.bumptech.glide.Glide
import com.google.android.gms.maps.model.LatLng
import com.mobapps.driver.gocar.R
import java.text.DecimalFormat

/** Opens the client details dialog from the client's picture. */
class OpenClientDetailsListener(
    private val context: Context,
    private val parent: RideInProgressFragment,
    private val originAddressNumber: String,
    private val addressReference: String,
    private val originAddress: String,
    private val originAddressComplement: String,
    private val clientName: String,
    private val totalRidesClient: Int,
    private val clientRating: Double,
    private val paymentMethod: String,
    private val clientImage: String?,
    private val clientContactPhone: String?,
    private val originLatLng: LatLng,
    private val isOrder: Boolean
) : View.OnClickListener {

    override fun onClick(v: View?) {
        val layout = LayoutInflater.from(context).inflate(R.layout.dialog_client_details, null)
        layout.findViewById<TextView>(R.id.clientDetailsName).text = clientName
        layout.findViewById<TextView>(R.id.clientDetailsInfo).text = context.getString(
            R.string.client_details_info,
            DecimalFormat("#.#").format(clientRating),
            totalRidesClient,
            paymentMethod,
            listOf(originAddress, originAddressNumber, originAddressComplement, addressReference)
                .filter { it.isNotBlank() }.joinToString(", ")
        )
        Glide.with(context).load(clientImage).placeholder(R.drawable.icon_user_anonymous)
            .into(layout.findViewById<ImageView>(R.id.clientDetailsImage))
        val builder = AlertDialog.Builder(context)
            .setTitle(if (isOrder) R.string.client_details_order_title else R.string.client_details_title)
            .setView(layout)
            .setPositiveButton(R.string.ok, null)
        clientContactPhone?.let { phone ->
            builder.setNeutralButton(R.string.client_details_call) { _, _ ->
                parent.startActivity(Intent(Intent.ACTION_DIAL, Uri.parse("tel:$phone")))
            }
        }
        builder.show()
    }
}
