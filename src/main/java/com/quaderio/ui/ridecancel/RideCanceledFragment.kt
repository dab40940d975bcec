package com.quaderio.ui.ridecancel

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import com.mobapps.driver.gocar.R
import com.quaderio.ui.main.MainActivity

/**
 * Tells the driver that the passenger canceled the ride, then goes on to what the ride state shows.
 */
class RideCanceledFragment : Fragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        inflater.inflate(R.layout.fragment_ride_canceled, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.findViewById<View>(R.id.btnCanceledOk).setOnClickListener { (activity as? MainActivity)?.showCurrentScreen() }
    }
}
