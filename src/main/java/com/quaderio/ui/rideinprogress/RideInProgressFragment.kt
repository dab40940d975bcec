/*
 * Shows one ride in progress to the driver and passes the driver's taps and swipes to a
 * RideInProgressPresenter. The presenter drives the screen by calling the RideInProgressView
 * methods below as the ride moves from pickup to start, the end and payment or rating. The same
 * "isLoading" tag protocol links these methods: configureSwipeButton sets the tag when an action
 * starts, and resetLoadingState or showErrorDialog read it to restore the button. Navigation, map
 * focus and finishing are passed to the host through Listener, which is held only between attach
 * and detach.
 */
package com.quaderio.ui.rideinprogress

import android.animation.ObjectAnimator
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.RatingBar
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.cardview.widget.CardView
import androidx.fragment.app.Fragment

import com.bumptech.glide.Glide
import com.google.android.gms.maps.model.LatLng
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.mobapps.driver.gocar.R
import com.quaderio.core.CoreHub
import com.quaderio.core.LocationService
import com.quaderio.utils.fadeIn
import com.quaderio.utils.fadeOut
import com.quaderio.utils.setGone
import com.quaderio.utils.isValid
import com.quaderio.utils.runDelayed
import com.quaderio.utils.setVisible

import `in`.shadowfax.proswipebutton.ProSwipeButton

import java.text.DecimalFormat
import java.text.NumberFormat

class RideInProgressFragment : Fragment(), RideInProgressView {
    /**
     * Host callbacks, non-null only between onAttach and onDetach, so every use goes through a
     * safe call and is skipped after detach.
     */
    private var listener: Listener? = null
    /**
     * Built once with this fragment as its view, so it lives as long as the fragment instance and
     * survives view recreation.
     */
    internal val presenter = RideInProgressPresenter(this)
    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The host context must implement Listener, or this cast throws ClassCastException when
        // the fragment is attached.
        listener = context as Listener
        // The presenter is registered with CoreHub on every attach, and removed at detach.
        CoreHub.addListener(presenter)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Log.d(TAG, "onCreate: ")
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_ride_in_progress, container, false)
    }

    override fun onDetach() {
        super.onDetach()
        listener = null
        CoreHub.instance.unregister(presenter)
    }

    override fun onResume() {
        super.onResume()
        // Each resume asks the presenter to re-check the ride state, so the screen can catch up on
        // changes made while it was paused.
        presenter.checkState()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        Log.d(TAG, "onViewCreated: ")

        // Views and their click and text listeners are wired first, and the presenter setup calls
        // follow in this fixed order, with the raw offline_calculation script handed over as an
        // input stream.
        initViews()
        presenter.initButton()
        presenter.initJsScript(resources.openRawResource(R.raw.offline_calculation))
        presenter.initRideInfo()
    }

    private fun initViews() {
        Log.d(TAG, "initViews: ")
        requireView().findViewById<RelativeLayout>(R.id.fragmentRideInProgressRootView).fadeIn()
        // Opens the dialer with a fixed number rather than a value taken from the ride data.
        requireView().findViewById<CardView>(R.id.btnEmergency).setOnClickListener { openDialer("190") }
        requireView().findViewById<CardView>(R.id.btnOrderDetail).setOnClickListener { presenter.getOrderDetail() }
        val btnBack = requireView().findViewById<ImageButton>(R.id.btnBack)
        btnBack.setOnClickListener { listener?.onBackRequested() }
        requireView().findViewById<CardView>(R.id.btnMoreInfo).setOnClickListener { listener?.onMoreInfoRequested() }
        val ratingBar = requireView().findViewById<RatingBar>(R.id.rateClientRatingBar)
        // Every rating change, whether from the user or not, is passed straight to the presenter.
        ratingBar.onRatingBarChangeListener = RatingBar.OnRatingBarChangeListener { ratingBar, rating, fromUser ->
            presenter.setClientRating(rating)
        }

        val etComment = requireView().findViewById<EditText>(R.id.rateClientCommentInput)
        etComment.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                // Sends the whole comment after each edit, and sends null only if the Editable is
                // null.
                presenter.setRideComment(s?.toString())
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
        })
    }

    private fun openDialer(number: String) {
        Log.d(TAG, "openDialer: number=$number")
        // ACTION_DIAL only fills in the number in the dialer and does not place the call.
        val intent = Intent(Intent.ACTION_DIAL)
        intent.data = Uri.parse("tel:$number")
        startActivity(intent)
    }

    private fun openMap(point: LatLng?) {
        Log.d(TAG, "openMap: point=$point")
        try {
            val uri: Uri
            // With a point, the map app is asked to search "lat,lng" at geo:0,0. Without one, it
            // centres on the last known device location, and if that is null as well nothing is
            // opened.
            if (point != null) {
                uri = Uri.parse("geo:0,0?q=" + point.latitude + "," + point.longitude)
                val intent = Intent(Intent.ACTION_VIEW, uri)
                startActivity(intent)
            } else {
                val defaultLocation = LocationService.getLastLocation()
                if (defaultLocation != null) {
                    uri = Uri.parse("geo:" + defaultLocation.latitude + "," + defaultLocation.longitude)
                    val intent = Intent(Intent.ACTION_VIEW, uri)
                    startActivity(intent)
                }
            }
        } catch (e: Exception) {
            val context = this.context
            if (context != null) {
                Toast.makeText(
                    context,
                    getString(R.string.ride_in_progress_no_maps_available),
                    Toast.LENGTH_LONG
                ).show()
            }

            e.printStackTrace()
        }
    }

    // Restores whichever action button was left in the "isLoading" state and clears the tags.
    override fun resetLoadingState() {
        Log.d(
            TAG,
            "showLoadingSuccessIfNecessary: " + view?.findViewById<View>(R.id.btnRideInProgressNextAction)?.tag
        )
        // The simple card button gets its text back and its spinner hidden, and is enabled again,
        // but only if it was marked as loading.
        val rideBt = view?.findViewById<CardView>(R.id.rideInProgressBt)
        if (rideBt != null && rideBt.tag == "isLoading") {
            requireView().findViewById<View>(R.id.rideInProgressBtText).setVisible()
            requireView().findViewById<View>(R.id.rideInProgressBtLoading).setGone()
            rideBt.isEnabled = true
        }
        val btn = view?.findViewById<ProSwipeButton>(R.id.btnRideInProgressNextAction)
        if (btn != null && btn.tag == "isLoading") {
            // The swipe button is only told to show its result icon, here with true as the first
            // argument, which differs from showErrorDialog.
            btn.showResultIcon(true, true)
        }
        // Both tags are cleared even when neither was loading, so a later reset does nothing until
        // configureSwipeButton sets the tag again.
        view?.findViewById<View>(R.id.btnRideInProgressNextAction)?.tag = null
        view?.findViewById<View>(R.id.rideInProgressBt)?.tag = null
    }

    override fun showErrorDialog(errorId: Int, simpleButton: Boolean) {
        // Nothing happens when the fragment has no activity. Otherwise the button restore and the
        // dialog run on the UI thread, so callers on other threads may call this.
        activity?.let {
            it.runOnUiThread {
                // simpleButton selects which of the two buttons to restore. Unlike
                // resetLoadingState, the "isLoading" tag is left in place here.
                if (simpleButton) {
                    val rideBt = view?.findViewById<CardView>(R.id.rideInProgressBt)
                    if (rideBt != null && rideBt.tag == "isLoading") {
                        requireView().findViewById<View>(R.id.rideInProgressBtText).setVisible()
                        requireView().findViewById<View>(R.id.rideInProgressBtLoading).setGone()
                        rideBt.isEnabled = true
                    }
                } else {
                    val btn = view?.findViewById<ProSwipeButton>(R.id.btnRideInProgressNextAction)
                    if (btn != null && btn.tag == "isLoading") {
                        btn.showResultIcon(false, true)
                    }
                }
                // The dialog cannot be dismissed by back or an outside tap, only through its OK
                // button. Its title is always the location-warning string, whatever errorId is
                // passed.
                AlertDialog.Builder(activity)
                    .setCancelable(false)
                    .setTitle(getString(R.string.permission_location_warning_title))
                    .setMessage(resources.getString(errorId))
                    .setPositiveButton(R.string.ok, PermissionWarningListener())
                    .show()
            }
        }

    }

    override fun showConfirmArrivalDialog() {
        Log.d(TAG, "showConfirmWaitingClient: ")
        // Yes moves the presenter to the next step. No restores the button that was put in loading
        // state when arrival was requested.
        AlertDialog.Builder(requireContext())
            .setCancelable(false)
            .setMessage(resources.getString(R.string.msg_confirma_chegada_origem))
            .setPositiveButton(
                R.string.msg_confirma_chegada_origem_sim
            ) { dialog, which -> presenter.nextStep() }
            .setNegativeButton(
                R.string.msg_confirma_chegada_origem_nao
            ) { dialog, which -> resetLoadingState() }
            .show()
    }

    override fun showPackageDelivered() {
        Log.d(TAG, "showPackageDelivered: ")
        // The loading state is cleared first, then both the swipe and the simple button are
        // relabelled with the finish-ride text.
        resetLoadingState()
        val btnConfirmPayment =
            requireView().findViewById<ProSwipeButton>(R.id.btnRideInProgressNextAction)
        btnConfirmPayment.setText(getString(R.string.activity_finalizar_corrida))
        val tvConfirmPayment: TextView =
            requireView().findViewById(R.id.rideInProgressBtText)
        tvConfirmPayment.text = getString(R.string.activity_finalizar_corrida)
    }

    override fun showRateClientForm() {
        Log.d(TAG, "showRateClientForm: ")
        view?.findViewById<View>(R.id.ridePriceDetailsContainer)
            ?.fadeOut()
        view?.findViewById<View>(R.id.ridePaymentInfoContainer)
            ?.fadeOut()
        view?.findViewById<ProSwipeButton>(R.id.btnRideInProgressNextAction)
            ?.setText(getString(R.string.confirm))
        view?.findViewById<TextView>(R.id.rideInProgressBtText)
            ?.setText(getString(R.string.confirm))
        // The "getting ride value" text fades out only if it is currently visible, so a view that
        // is already hidden does not fade again.
        if (view?.findViewById<View>(R.id.stateGettingRideValueTextView)?.visibility == View.VISIBLE) {
            view?.findViewById<View>(R.id.stateGettingRideValueTextView)
                ?.fadeOut()
        }
        // Waits 600 ms for the fade-outs, then, if the view still exists, shows the rating form
        // and slides it to translationY -100 over 500 ms. requireView would throw after the view
        // is destroyed.
        runDelayed(600L, Runnable {
            if (this@RideInProgressFragment.view != null) {
                requireView().findViewById<View>(R.id.rideCompletedMessage)
                    ?.fadeIn()
                requireView().findViewById<View>(R.id.rateClientFormContainer)
                    ?.setVisible()
                val ratingFormAnimator = ObjectAnimator.ofFloat(
                    requireView().findViewById<View>(R.id.rateClientFormContainer),
                    "translationY", -100f
                )
                ratingFormAnimator.duration = 500
                ratingFormAnimator.start()
                // The loading state is cleared only after the form has appeared, so the button
                // stays busy while the transition plays.
                resetLoadingState()
            }
        })
    }

    override fun showPaymentInfo(
        rideValue: Double,
        discount: Double,
        taxes: Double,
        durationValue: Double?,
        finalValue: Double,
        paymentMethod: String?
    ) {
        // Skips the call entirely when the fragment is not added, because every requireView below
        // would throw.
        if (!isAdded) return
        Log.d(TAG, "showPaymentInfo: ")
        requireView().findViewById<TextView>(R.id.rideCompletedMessage).setGone()
        requireView().findViewById<View>(R.id.rateClientFormContainer).setGone()
        requireView().findViewById<ProSwipeButton>(R.id.btnRideInProgressNextAction)
            .setText(getString(R.string.confirm))
        requireView().findViewById<TextView>(R.id.rideInProgressBtText)
            .setText(getString(R.string.confirm))
        // The duration row is filled and shown only when a duration price exists. When it is null,
        // the row keeps whatever visibility it already had.
        if (durationValue != null) {
            requireView().findViewById<TextView>(R.id.rideDurationPriceDetailTextView).text =
                NumberFormat.getCurrencyInstance().format(durationValue)
            requireView().findViewById<TextView>(R.id.rideDurationPriceDetailTextView).setVisible()
        }
        // Each amount uses the default-locale currency format. For example, 12.5 becomes "$12.50"
        // in a US locale. The final value fills both the headline and the detail line.
        requireView().findViewById<TextView>(R.id.rideInitialPriceDetailTextView).text =
            NumberFormat.getCurrencyInstance().format(rideValue)
        requireView().findViewById<TextView>(R.id.rideDiscountPriceDetailTextView).text =
            NumberFormat.getCurrencyInstance().format(discount)
        requireView().findViewById<TextView>(R.id.rideTaxesPriceDetailTextView).text =
            NumberFormat.getCurrencyInstance().format(taxes)
        requireView().findViewById<TextView>(R.id.rideFinalValueTextView).text =
            NumberFormat.getCurrencyInstance().format(finalValue)
        requireView().findViewById<TextView>(R.id.rideFinalPriceDetailTextView).text =
            NumberFormat.getCurrencyInstance().format(finalValue)
        // A null payment method falls back to the default payment-method label.
        requireView().findViewById<TextView>(R.id.methodPaymentTextView).text =
            paymentMethod ?: getString(R.string.fragment_ride_in_progress_default_payment_method)
        requireView().findViewById<View>(R.id.stateGettingRideValueTextView)
            .fadeOut()
        // Follows the same 600 ms delay and 500 ms slide-in as the rating form. The view check
        // keeps a delayed run after view destruction from touching it.
        runDelayed(600L, Runnable {
            if (this@RideInProgressFragment.view != null) {
                requireView().findViewById<View>(R.id.ridePriceDetailsContainer)
                    ?.fadeIn()
                requireView().findViewById<View>(R.id.ridePaymentInfoContainer)
                    ?.setVisible()
                val paymentInfoAnimator = ObjectAnimator.ofFloat(
                    requireView().findViewById<View>(R.id.ridePaymentInfoContainer),
                    "translationY", -100f
                )
                paymentInfoAnimator.duration = 500
                paymentInfoAnimator.start()
                resetLoadingState()
            }
        })
    }

    override fun openEndingRideScreen() {
        Log.d(TAG, "openEndingRideScreen: ")

        // Hides the rating widgets and fades in the payment container together with the "getting
        // ride value" text. showPaymentInfo later replaces that text with the figures.
        if (view != null) {
            requireView().findViewById<View>(R.id.rideCompletedMessage).setGone()
            requireView().findViewById<View>(R.id.rateClientFormContainer).setGone()
            requireView().findViewById<View>(R.id.ridePaymentViewContainer).fadeIn()

            requireView().findViewById<View>(R.id.stateGettingRideValueTextView).fadeIn()
        }
    }

    override fun showRideStartedScreen(
        destination: LatLng?,
        destinationAddress: String?,
        destinationComplement: String,
        isDelivery: Boolean
    ) {
        Log.d(TAG, "showRideStartedScreen: ")

        if (view != null) {
            // The contact buttons belong to the pickup stage, so they fade out once the ride has
            // started.
            requireView().findViewById<View>(R.id.contactButtonsContainer).fadeOut()
            resetLoadingState()
            // Deliveries use the delivered label on both buttons, and other rides use the
            // finish-ride label.
            requireView().findViewById<ProSwipeButton>(R.id.btnRideInProgressNextAction)
                .setText(
                    if (isDelivery) getString(R.string.ride_in_progress_ride_delivered) else getString(
                        R.string.activity_finalizar_corrida
                    )
                )

            requireView().findViewById<TextView>(R.id.rideInProgressBtText)
                .setText(if (isDelivery) getString(R.string.ride_in_progress_ride_delivered) else getString(R.string.activity_finalizar_corrida))

            requireView().findViewById<TextView>(R.id.addressComplementTextView).text = destinationComplement
            requireView().findViewById<TextView>(R.id.referenceTextView)
                .setGone()
            // The address text depends on whether destination is null, not destinationAddress. A
            // non-null destination with a null address therefore shows an empty text.
            if (destination != null) requireView().findViewById<TextView>(R.id.addressTextView).text = destinationAddress
            else requireView().findViewById<TextView>(R.id.addressTextView).text =
                getString(R.string.ride_in_progress_fragment_destination_not_filled)
            requireView().findViewById<TextView>(R.id.addressTypeTextView).text =
                getString(R.string.fragment_ride_in_progress_drop_off_address_label)
            requireView().findViewById<View>(R.id.addressNumberTextView).setGone()
            // A null destination is passed on as is, so openMap falls back to the device's last
            // location.
            requireView().findViewById<RelativeLayout>(R.id.btnOpenMap).setOnClickListener { v ->
                openMap(
                    destination
                )
            }
            // The host is told about the destination even when it is null.
            listener?.onLocationSelected(destination)
        }
    }

    override fun showDriverWaitingScreen() {
        Log.d(TAG, "showDriverWaitingScreen: ")

        if (view != null) {
            resetLoadingState()
            requireView().findViewById<ProSwipeButton>(R.id.btnRideInProgressNextAction)
                .setText(getString(R.string.bt_iniciar_corrida))
            requireView().findViewById<TextView>(R.id.rideInProgressBtText)
                .setText(getString(R.string.bt_iniciar_corrida))
        }
    }

    override fun showOrderPopup(
        orderId: String,
        orderClientName: String,
        orderClientPhoneNumber: String,
        orderDescription: String
    ) {
        val builder: androidx.appcompat.app.AlertDialog.Builder
        val alertDialog: androidx.appcompat.app.AlertDialog?
        val dialogView: View? = this.layoutInflater.inflate(R.layout.delivery_popup, null)
        dialogView?.findViewById<TextView>(R.id.orderIdTextView)?.text = orderId
        dialogView?.findViewById<TextView>(R.id.orderClientNameTextView)?.text =
            orderClientName
        dialogView?.findViewById<TextView>(R.id.orderClientPhoneTextView)?.text =
            orderClientPhoneNumber
        dialogView?.findViewById<TextView>(R.id.orderDescriptionTextView)?.text =
            orderDescription
        builder = androidx.appcompat.app.AlertDialog.Builder(requireContext()).setView(dialogView)
        alertDialog = builder.create()
        alertDialog?.setCancelable(true)
        // A transparent window background lets the popup layout's own background show instead of
        // the default dialog frame.
        alertDialog?.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        alertDialog?.show()
        // The close button is wired after show and given the created dialog, which it uses to
        // close.
        dialogView?.findViewById<ImageView>(R.id.btnCloseOrderPopup)?.setOnClickListener(
            CloseDialogClickListener(alertDialog)
        )
    }

    override fun finishRide() {
        Log.d(TAG, "finishRide: ")
        resetLoadingState()
        // The host's onRideFinished runs 500 ms after the button reset. If the fragment detaches
        // within that time, listener is null and nothing is called.
        runDelayed(500L, Runnable { listener?.onRideFinished() })
    }

    override fun configureSwipeButton(simpleButton: Boolean) {
        // Exactly one control is used per ride. The simple card replaces the swipe button, or the
        // swipe button is set up in place.
        if (simpleButton) {
            view?.findViewById<View>(R.id.btnRideInProgressNextAction)?.setGone()
            val rideBt = view?.findViewById<CardView>(R.id.rideInProgressBt)
            rideBt?.setVisible()
            rideBt?.setOnClickListener {
                Log.d(TAG, "onSwipe rideInProgressBt: ")
                // Disabling the card blocks repeat taps until resetLoadingState or showErrorDialog
                // enables it again.
                rideBt.isEnabled = false
                requireView().findViewById<View>(R.id.rideInProgressBtText)?.setGone()
                requireView().findViewById<View>(R.id.rideInProgressBtLoading)?.setVisible()
                rideBt.tag = "isLoading"
                presenter.nextStep()
            }
        } else {
            val btn =
                view?.findViewById<ProSwipeButton>(R.id.btnRideInProgressNextAction)
            // The swipe distance is set to 0.6 before the swipe listener is attached.
            btn?.swipeDistance = 0.6f
            btn?.setOnSwipeListener {
                Log.d(TAG, "onSwipe btnRideInProgressNextAction: ")
                // Only the tag marks the swipe button as busy. Its progress display is left to the
                // ProSwipeButton itself.
                view?.findViewById<ProSwipeButton>(R.id.btnRideInProgressNextAction)
                    ?.setTag("isLoading")
                presenter.nextStep()
            }
        }
    }

    override fun showManualPriceForm() {
        Log.d(TAG, "showManualPriceForm: ")

        if (view != null) {
            val dialogLayout = layoutInflater.inflate(R.layout.dialog_manual_price_taximeter, null, false)
            val tvPrice = dialogLayout.findViewById<TextView>(R.id.totalPrice)
            val txtInputPrice = dialogLayout.findViewById<TextInputEditText>(R.id.txtInputPrice)
            val txtLayoutPrice = dialogLayout.findViewById<TextInputLayout>(R.id.txtLayoutPrice)
            // PriceTextWatcher receives the total label and the input layout, so it can update the
            // total and the error display while the driver types.
            txtInputPrice.addTextChangedListener(PriceTextWatcher(tvPrice, txtLayoutPrice))
            val dialog = AlertDialog
                .Builder(requireContext())
                .setView(dialogLayout)
            // Setting a null listener and then replacing the positive button's click handler after
            // show stops AlertDialog from dismissing on OK. getButton returns the button only
            // after show, and ManualPriceConfirmListener then decides what happens.
            dialog.setPositiveButton(R.string.ok, null)
            val finalDialog = dialog.setCancelable(false).show()
            finalDialog.getButton(AlertDialog.BUTTON_POSITIVE)
                .setOnClickListener(
                    ManualPriceConfirmListener(
                        txtInputPrice, txtLayoutPrice, finalDialog, this
                    )
                )
        }
    }

    override fun showPromotionalMessages(
        hasPromotionalCode: Boolean,
        promotionalCode: String?,
        clientCompany: Boolean
    ) {
        // The promo-code and company-client dialogs are independent, so both can open and stack
        // when both flags are true.
        if (hasPromotionalCode) {

            view?.findViewById<View>(R.id.promotionalCodeLabel)
                ?.setVisible()

            activity?.let {
                AlertDialog.Builder(it)
                    .setCancelable(false)
                    .setTitle(getString(R.string.fragment_history_ride_promotional_code))
                    .setMessage(
                        when {
                            // A null or empty code shows an empty message under the
                            // promotional-code title.
                            !promotionalCode.isNullOrEmpty() -> promotionalCode
                            else -> ""
                        }
                    )
                    .setPositiveButton(R.string.ok, PromotionalCodeListener())
                    .show()
            }
        }
        if (clientCompany) {
            activity?.let {
                AlertDialog.Builder(it)
                    .setCancelable(false)
                    .setTitle(getString(R.string.ride_in_progress_client_company_title))
                    .setMessage(getString(R.string.ride_in_progress_client_company_body))
                    .setPositiveButton(R.string.ok, ClientCompanyListener())
                    .show()
            }
        }
    }

    override fun showStartScheduledRideMessage() {
        Log.d(TAG, "showStartScheduledRideMessage: ")
        context?.let {
            // This is an informational dialog only. OK has no listener and just dismisses, and
            // nothing is shown when no context is attached.
            AlertDialog.Builder(it)
                .setTitle(getString(R.string.programed_race_title))
                .setMessage(getString(R.string.programed_race_load))
                .setPositiveButton(R.string.ok, null)
                .setCancelable(false)
                .show()
        }
    }

    override fun showRideInfoScreen(
        origin: LatLng,
        originAddress: String,
        originAddressComplement: String,
        originAddressNumber: String,
        clientName: String,
        imageUri: String?,
        contactPhone: String?,
        paymentMethod: String,
        ridesCount: Int,
        rating: Double,
        isOrder: Boolean,
        reference: String
    ) {
        Log.d(TAG, "showRideInfoScreen: ")

        if (view != null) {
            // Sets up the pickup stage: the map and client panels are shown, while the payment
            // container and the "getting value" text are hidden.
            resetLoadingState()

            requireView().findViewById<RelativeLayout>(R.id.btnOpenMap).setVisible()
            requireView().findViewById<View>(R.id.stateGettingRideValueTextView).fadeOut()
            requireView().findViewById<View>(R.id.clientInfoContainer).setVisible()
            requireView().findViewById<View>(R.id.contactButtonsContainer).setVisible()
            requireView().findViewById<View>(R.id.ridePaymentViewContainer).setGone()

            when {
                // A blank number hides its view. Otherwise the number is shown with a "Nº "
                // prefix, for example "Nº 123".
                originAddressNumber.isBlank() -> requireView().findViewById<View>(R.id.addressNumberTextView).setGone()
                else -> requireView().findViewById<TextView>(R.id.addressNumberTextView).text =
                    "Nº $originAddressNumber"
            }

            when {
                // A blank reference hides its view, and any other value is shown as given.
                reference.isBlank() -> requireView().findViewById<View>(R.id.referenceTextView).setGone()
                else -> requireView().findViewById<TextView>(R.id.referenceTextView).text = reference
            }

            requireView().findViewById<TextView>(R.id.addressTextView)
                .text =
                when {
                    // Addresses of up to 55 characters are shown in full. Longer ones are cut to
                    // 50 characters plus "...", so a 60-character address becomes 53 characters.
                    originAddress.length <= 55 -> originAddress
                    else -> originAddress.substring(0, 50) + "..."
                }
            requireView().findViewById<TextView>(R.id.addressComplementTextView).text = originAddressComplement
            requireView().findViewById<TextView>(R.id.clientNameTextView).text = clientName
            requireView().findViewById<ProSwipeButton>(R.id.btnRideInProgressNextAction).setText(getString(R.string.arrived))
            requireView().findViewById<TextView>(R.id.rideInProgressBtText).setText(getString(R.string.arrived))
            requireView().findViewById<TextView>(R.id.addressTypeTextView).text =
                getString(R.string.fragment_ride_in_progress_pickup_address_label)
            requireView().findViewById<TextView>(R.id.clientRidesCount).text = getString(
                R.string.ride_in_progress_ride_total_rides_client,
                ridesCount.toString()
            )
            requireView().findViewById<TextView>(R.id.clientRating).text =
                DecimalFormat("#.#").format(rating)
            requireView().findViewById<TextView>(R.id.paymentMethodView).text = paymentMethod

            context?.let {
                // Images load only while the context is valid. If the client image URI fails, the
                // anonymous icon is used instead.
                if (it.isValid()) {
                    if (imageUri != null) {
                        Glide.with(it)
                            .load(imageUri)
                            .error(R.drawable.icon_user_anonymous)
                            .circleCrop()
                            .into(requireView().findViewById<ImageView>(R.id.clientImageView))

                        // Without an image view to attach the listener to, fall back to the anonymous icon
                        requireView().findViewById<ImageView>(R.id.clientImageView)?.setOnClickListener(
                            OpenClientDetailsListener(
                                context = it,
                                parent = this,
                                originAddressNumber = originAddressNumber,
                                addressReference = reference,
                                originAddress = originAddress,
                                originAddressComplement = originAddressComplement,
                                clientName = clientName,
                                totalRidesClient = ridesCount,
                                clientRating = rating,
                                paymentMethod = paymentMethod,
                                clientImage = imageUri,
                                clientContactPhone = contactPhone,
                                originLatLng = origin,
                                isOrder = isOrder
                            )
                        ) ?: Glide.with(it)
                            .load(R.drawable.icon_user_anonymous)
                            .circleCrop()
                            .into(requireView().findViewById<ImageView>(R.id.clientImageView))
                    } else {
                        Glide.with(it)
                            .load(R.drawable.icon_user_anonymous)
                            .circleCrop()
                            .into(requireView().findViewById<ImageView>(R.id.clientImageView))
                    }
                }
            }

            // Without a contact phone, the call button is hidden instead of wired.
            if (contactPhone != null) {
                requireView().findViewById<ImageButton>(R.id.btnCall).setOnClickListener {
                    openDialer(
                        contactPhone
                    )
                }
            } else (requireView().findViewById<ImageButton>(R.id.btnCall).setGone())

            requireView().findViewById<RelativeLayout>(R.id.btnOpenMap)
                .setOnClickListener { openMap(origin) }

            // The order-detail button is shown only for orders, and this method never hides it.
            if (isOrder) requireView().findViewById<CardView>(R.id.btnOrderDetail)?.setVisible()
            // The host is told to focus on the pickup point.
            listener?.onLocationSelected(origin)
        }
    }

    /**
     * Callbacks the host activity must implement. They are reached through the listener field only
     * while the fragment is attached.
     */
    interface Listener {
        fun onMoreInfoRequested()
        fun onLocationSelected(latLng: LatLng?)
        fun onRideFinished()
        fun onBackRequested()
    }

    companion object {
        const val TAG = "RideInProgressFragment"
        /**
         * Creates the fragment with no arguments. All ride data arrives later through the
         * presenter.
         */
        @JvmStatic
        fun newInstance(): RideInProgressFragment = RideInProgressFragment()
    }
}
