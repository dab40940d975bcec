/*
 * Shows an incoming ride request to the driver, who can accept it by swiping, reject it by
 * tapping, or let it expire. The presenter is created with this fragment as its view; it loads the
 * request and calls back through the view methods to fill in origin, destination, price and other
 * fields, and to start the alert. startAlert vibrates, gives a tone player to the host and runs a
 * countdown that rejects the request when it ends. Accept and reject both stop the alert before
 * handing off to the presenter. Results go to the host activity, which must implement
 * RideRequestListener.
 */
package com.quaderio.ui.request

import android.app.AlertDialog
import android.content.Context
import android.location.Geocoder
import android.media.MediaPlayer
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.CountDownTimer
import android.os.Handler
import android.os.VibrationEffect
import android.os.Vibrator
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.cardview.widget.CardView
import androidx.fragment.app.Fragment

import com.google.android.gms.maps.model.LatLng
import com.mobapps.driver.gocar.R
import com.quaderio.core.AppPreferences
import com.quaderio.core.NotificationHelper
import com.quaderio.data.ParseRide.SaveResult
import com.quaderio.utils.collapseWidth
import com.quaderio.utils.setVisible

import `in`.shadowfax.proswipebutton.ProSwipeButton

import java.text.DecimalFormat
import java.text.NumberFormat
import java.util.Locale

class RideRequestFragment: Fragment(), RideRequestView {

    /**
     * Host activity, set in onAttach and cleared in onDetach, so every callback through it is
     * null-safe.
     */
    private var listener: RideRequestListener? = null
    private var countDownTimer: CountDownTimer? = null
    private var vibrator: Vibrator? = null
    /**
     * Built together with the fragment and given this fragment as its view, so presenter callbacks
     * land on the override methods below.
     */
    private var presenter = RideRequestPresenter(this)

    /**
     * Contract the host activity must implement; it owns the alert MediaPlayer and so is the one
     * that silences it in onAlertStopped.
     */
    interface RideRequestListener {
        fun onAlertStopped()
        fun onRideRejected()
        fun onRideConfirmed()
        fun onAcceptError(errorCode: SaveResult)
        fun setAlertPlayer(player: MediaPlayer?)
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        NotificationHelper.register(context)
        // Any host that does not implement the listener stops attachment with an Error instead of
        // running without callbacks.
        if (context is RideRequestListener) {
            listener = context
        } else {
            throw Error("The activity must implement RideRequestListener")
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_ride_request, container, false)
    }

    override fun onDestroy() {
        Log.d(TAG, "onDestroy: ")
        super.onDestroy()
        // Destroying the fragment always runs the reject path, which clears the stored request,
        // stops the alert and asks the presenter to reject.
        reject()
    }

    override fun onDetach() {
        super.onDetach()
        listener = null
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Listeners are wired before the presenter starts loading, so its callbacks find the views
        // already inflated.
        initViews()
        this.presenter.setupRideRequest(Geocoder(requireContext(), Locale.getDefault()))
    }

    private fun initViews() {
        Log.d(TAG, "initViews: ")
        val btnSwipeAccept = requireView().findViewById<ProSwipeButton>(R.id.btnAcceptRide)
        btnSwipeAccept.swipeDistance = 0.6f
        btnSwipeAccept.setOnSwipeListener(object : ProSwipeButton.OnSwipeListener {
            override fun onSwipeConfirm() {
                accept()
            }

        }
        )
        val btnReject = requireView().findViewById<ImageView>(R.id.btnRejectRide)

        btnReject.setOnClickListener { reject() }
    }

    /**
     * Stops the alert and collapses the reject button and timer so neither can fire while the
     * accept is in progress.
     */
    private fun accept() {
        stopAlert()
        view?.findViewById<ImageView>(R.id.btnRejectRide)?.let { collapseWidth(it) }
        view?.findViewById<RelativeLayout>(R.id.timerLayout)?.let { collapseWidth(it) }

        // The origin text equals ADDRESS_INVALID when the address could not be resolved; the
        // driver must then confirm a non-cancelable dialog before the ride is accepted.
        if (view?.findViewById<TextView>(R.id.rideOrigin)?.text == RideRequestPresenter.ADDRESS_INVALID) {
            context?.let {
                AlertDialog.Builder(it)
                    .setTitle(getString(R.string.fragment_ride_request_dialog_address_invalid_title))
                    .setMessage(getString(R.string.fragment_ride_request_dialog_address_invalid_message))
                    .setCancelable(false)
                    .setPositiveButton(R.string.ok) { dialog, which ->
                        presenter.acceptRide()
                    }
                    .create()
                    .show()
            } ?: run {
                presenter.acceptRide()
            }
        } else {
            presenter.acceptRide()
        }
    }

    private fun reject() {
        Log.d(TAG, "reject: ")
        // Clears the stored request first, so the remaining time read in startAlert is not reused
        // afterwards.
        NotificationHelper.setRideRequest(null)
        stopAlert()
        presenter.rejectRide()
    }

    /**
     * Cancels only the timer and vibration here; stopping the sound is left to the listener, which
     * holds the player.
     */
    private fun stopAlert() {
        Log.d(TAG, "stopAlert: ")
        countDownTimer?.cancel()
        vibrator?.cancel()
        listener?.onAlertStopped()
    }

    override fun setPaymentMethod(method: String) {
        Log.d(TAG, "showRidePaymentMethod: method=${method}")
        view?.findViewById<TextView>(R.id.ridePaymentMethod)?.text = method
        view?.findViewById<TextView>(R.id.ridePaymentMethod)?.setVisible()
    }

    override fun setDestination(destination: String) {
        Log.d(TAG, "showRideDestination: destination=${destination}")
        view?.findViewById<TextView>(R.id.rideDestination)?.text = destination
        view?.findViewById<TextView>(R.id.rideDestination)?.visibility = View.VISIBLE
    }

    override fun startAlert(timeAccept: Int) {
        Log.d(TAG, "startAlert: ")


        vibrator = context?.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator?

        // Inicia o alerta de vibração
        vibrator?.apply {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                vibrate(
                    VibrationEffect.createWaveform(
                        longArrayOf(0, 3000, 1000),
                        0
                    )
                )
            } else {
                vibrate(longArrayOf(0, 3000, 1000), 0)
            }
        }
        try {
            val selectedTone =
                AppPreferences.getInstance().getRideAlertTone()
            val alertPlayer =
                if (selectedTone == "default") MediaPlayer.create(
                    context,
                    R.raw.alerta_nova_corrida
                ) else MediaPlayer.create(context, Uri.parse(selectedTone))
            listener?.setAlertPlayer(alertPlayer)
        } catch (e: Exception) {
            e.printStackTrace()
        }

        Log.d(TAG, " startAlert remainingTime:${NotificationHelper.getRemainingTime()}")
        // Inicia o CountDownTimer com o tempo restante
        val expirationTime = NotificationHelper.getRemainingTime() ?: timeAccept.toLong()

        // Ticks every 100 ms; if the countdown runs out, the request is rejected.
        countDownTimer = object : CountDownTimer(expirationTime, 100) {
            override fun onFinish() {
                Log.d(TAG, "onFinish: ")
                reject()
            }

            override fun onTick(millisUntilFinished: Long) {
                // Progress is measured against the full window. For timeAccept 15000 with 7500 ms
                // left, progress is 50.
                val progress = 100 * (millisUntilFinished.toFloat() / timeAccept)
                view?.findViewById<ProgressBar>(R.id.timerProgress)?.progress = progress.toInt()
            }
        }
        countDownTimer?.start()
    }

    override fun showDistanceDuration(distance: Double?, duration: Double?) {
        Log.d(TAG, "showRideDistanceFromDriver: distance=${distance} duration=${duration}")
        // Nothing is filled in while detached; each value is shown only when it is non-null.
        context?.let {
            distance?.let {
                requireView().findViewById<TextView>(R.id.rideDistance).text =
                    "%s km".format(DecimalFormat("#.##").format(it / 1000))
                requireView().findViewById<TextView>(R.id.rideDistance).setVisible()
            }
            duration?.let {
                // Duration comes in seconds, e.g. 125 becomes "2:05 min".
                val minutes = (it / 60).toInt()
                val seconds = (it % 60).toInt()
                requireView().findViewById<TextView>(R.id.rideDuration).text =
                    "%d:%02d min".format(minutes, seconds)
                requireView().findViewById<TextView>(R.id.rideDuration).setVisible()
            }
        }
    }

    override fun onRequestRejected() {
        // The request is done with (rejected or timed out), which is reported to the listener.
        listener?.onRideRejected()

    }


    override fun showPromotionalCode() {
        view?.findViewById<LinearLayout>(R.id.loadingLayout)?.setVisible()
    }

    // Callbacks from presenter
    override fun showRejectButton() {
        view?.findViewById<ImageView>(R.id.btnRejectRide)?.setVisible()
    }

    override fun showSaveError(errorCode: SaveResult) {
        val btnSwipeAccept = view?.findViewById<ProSwipeButton>(R.id.btnAcceptRide)
        // Shows the failed-result icon on the swipe button before the dialog opens.
        btnSwipeAccept?.showResultIcon(false, false)

        val messageId = if (errorCode == SaveResult.ERROR_DRIVER_NO_CREDITS) {
            R.string.fragment_ride_request_accept_no_credits_error_message
        } else {
            R.string.fragment_ride_request_accept_error_message
        }

        context?.let {
            val errorDialog =  AlertDialog.Builder(it)
                .setCancelable(false)
                .setTitle(R.string.fragment_ride_request_accept_error_title)
                .setMessage(messageId)
                .setPositiveButton(R.string.ok) { dialog, which ->
                    listener?.onAcceptError(errorCode)
                }
                .show()
            // Closes the dialog after 3 seconds if it is still open. The isShowing check makes
            // sure onAcceptError is reported only once, either from the OK button or from this
            // timeout.
            Handler().postDelayed(
                {
                    if(errorDialog.isShowing){
                        errorDialog.dismiss()
                        listener?.onAcceptError(errorCode)
                    }
                },3000
            )
        }
    }

    override fun setDynamicValue(dynamicValue: String?) {
        dynamicValue?.let {
            view?.findViewById<TextView>(R.id.rideDynamicValue)?.text =
                getString(R.string.fragment_ride_request_dynamic, dynamicValue)
            view?.findViewById<LinearLayout>(R.id.rideDynamicLayout)?.setVisible()
        }
    }

    override fun setService(service: String) {
        view?.findViewById<TextView>(R.id.rideService)?.text =
            getString(R.string.ride_request_fragment_ride_service, service)
        view?.findViewById<TextView>(R.id.rideService)?.setVisible()
    }

    override fun showAccepted() {
        // Shows the success icon, then waits one second before telling the host the ride is
        // confirmed.
        view?.findViewById<ProSwipeButton>(R.id.btnAcceptRide)?.showResultIcon(true, false)
        Handler().postDelayed({ listener?.onRideConfirmed() }, 1000)
    }

    override fun resetForm() {
        // Makes the request card visible again.
        view?.findViewById<CardView>(R.id.requestCard)?.setVisible()
    }

    override fun onCancelled() {
        context?.let {
            Toast.makeText(it, getString(R.string.fragment_ride_request_load_ride_error), Toast.LENGTH_LONG)
                .show()
        }
    }

    override fun setOrigin(origin: LatLng, addressText: String) {
        Log.d(TAG, "showRideOrigin: origin=${origin} addressText=${addressText}")
        // This text is later compared with ADDRESS_INVALID in accept.
        view?.findViewById<TextView>(R.id.rideOrigin)?.text = addressText
    }

    override fun setEstimatedValue(estimatedValue: String?) {
        Log.d(TAG, "showRideValue: estimatedValue=${estimatedValue}")

        requireView().findViewById<TextView>(R.id.ridePaymentValue).text =
            if (estimatedValue.isNullOrBlank()) {
                getString(R.string.fragment_ride_request_accept_undefined_price)
            } else {
                // Formatted with the currency of the default locale.
                NumberFormat.getCurrencyInstance().format(estimatedValue.toDouble())
            }
        view?.findViewById<TextView>(R.id.ridePaymentValue)?.setVisible()
    }

    companion object {
        const val TAG = "RideRequestFragment"

        @JvmStatic
        fun createFragment(): RideRequestFragment {

            return RideRequestFragment()
        }
    }
}
