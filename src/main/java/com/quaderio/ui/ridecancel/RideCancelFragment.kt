/*
 * Lets the driver cancel the ride in progress. The confirm button disables itself, shows a spinner
 * and sends the trimmed reason to RideCancelPresenter, which answers through RideCancelView. A
 * missing reason or a failure turns loading off again so the driver can retry. On success a toast
 * is shown and MainActivity is asked to show its current screen.
 */
package com.quaderio.ui.ridecancel

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.Toast
import androidx.fragment.app.Fragment
import com.google.android.material.textfield.TextInputLayout
import com.mobapps.driver.gocar.R
import com.quaderio.ui.main.MainActivity
import com.quaderio.utils.setGone
import com.quaderio.utils.setVisible

/**
 * The driver cancels the ride in progress, giving a reason.
 */
class RideCancelFragment : Fragment(), RideCancelView {

    /**
     * Built with the fragment, so replies can arrive after the view is gone, and the view lookups
     * below are null-safe for that case.
     */
    private val presenter = RideCancelPresenter(this)

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        inflater.inflate(R.layout.fragment_ride_cancel, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.findViewById<Button>(R.id.btnConfirmCancel).setOnClickListener {
            setLoading(true)
            // Clears the previous error before a new attempt.
            view.findViewById<TextInputLayout>(R.id.cancelReasonLayout).error = null
            // The reason is trimmed, so input of spaces alone arrives as an empty string.
            presenter.cancelRide(view.findViewById<EditText>(R.id.cancelReasonInput).text.toString().trim())
        }
        // Going back pops the top entry of the parent back stack without calling the presenter.
        view.findViewById<Button>(R.id.btnBackToRide).setOnClickListener { parentFragmentManager.popBackStack() }
    }

    private fun setLoading(loading: Boolean) {
        // Disabling the button blocks a second cancel request while one is still running.
        view?.findViewById<View>(R.id.btnConfirmCancel)?.isEnabled = !loading
        if (loading) view?.findViewById<View>(R.id.cancelLoading)?.setVisible()
        else view?.findViewById<View>(R.id.cancelLoading)?.setGone()
    }

    override fun showReasonRequired() {
        setLoading(false)
        view?.findViewById<TextInputLayout>(R.id.cancelReasonLayout)?.error = getString(R.string.ride_cancel_reason_required)
    }

    /**
     * Loading stays on here. Navigation happens only when the host is a MainActivity; any other
     * host keeps this screen.
     */
    override fun onRideCanceled() {
        context?.let { Toast.makeText(it, R.string.ride_cancel_done, Toast.LENGTH_LONG).show() }
        (activity as? MainActivity)?.showCurrentScreen()
    }

    override fun showCancelError() {
        setLoading(false)
        context?.let { Toast.makeText(it, R.string.ride_cancel_error, Toast.LENGTH_LONG).show() }
    }
}
