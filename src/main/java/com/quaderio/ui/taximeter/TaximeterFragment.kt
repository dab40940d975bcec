/*
 * Runs the taximeter screen by wiring its buttons to TaximeterPresenter, sending navigation
 * requests to the hosting TaximeterListener, and drawing whatever the presenter reports back
 * through TaximeterView. A ride-button click or swipe tags that button "isLoading" and calls the
 * presenter, whose later answer (showRideStarted or showError) clears the tag and restores the
 * button. A destination search goes out through the host to SimpleSearchActivity and comes back
 * through onPlaceSelected, then presenter.loadDestiny, ending in showEstimatedPrice or
 * showDestinyError. The host activity must implement TaximeterListener, and LocationService holds
 * this fragment from onResume until onDetach.
 */
package com.quaderio.ui.taximeter

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.cardview.widget.CardView
import androidx.fragment.app.Fragment

import com.airbnb.lottie.LottieAnimationView
import com.google.android.gms.maps.model.LatLng
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.mobapps.driver.gocar.R
import com.quaderio.core.LocationService
import com.quaderio.core.RideManager
import com.quaderio.data.Place
import com.quaderio.ui.rideinprogress.PriceTextWatcher
import com.quaderio.ui.search.SimpleSearchActivity
import com.quaderio.utils.MaskFormatter
import com.quaderio.utils.collapseWidth
import com.quaderio.utils.fadeIn
import com.quaderio.utils.isValid
import com.quaderio.utils.setGone
import com.quaderio.utils.setVisible

import `in`.shadowfax.proswipebutton.ProSwipeButton

import java.text.NumberFormat

import org.json.JSONObject

/**
 * Acts as the presenter's view, the search screen's result callback and a ride listener on
 * LocationService, so its lifecycle methods decide when each of those links is live.
 */
class TaximeterFragment : Fragment(),
    TaximeterView,
    SimpleSearchActivity.SearchListener,
    LocationService.RideListener {

    /**
     * Holds the host activity from onAttach until onDetach, so every use goes through ?. and does
     * nothing while the fragment is detached.
     */
    private var listener: TaximeterListener? = null
    /**
     * Built together with the fragment and given this as its view, so presenter callbacks can
     * arrive before or after the view exists; that is why view lookups below go through view?.
     */
    private val presenter = TaximeterPresenter(this)
    /**
     * Kept so stopRide can dismiss it and showRidePayment can reshow the same dialog instead of
     * stacking a second one.
     */
    private var dialogPrice: AlertDialog? = null
    private var destinationDialog: AlertDialog? = null
    /**
     * Set once the destination-required dialog has been shown, and saved across recreation so that
     * dialog is not raised again.
     */
    private var destinyRequireShow = false
    /**
     * Blocks a second search screen from opening before the first one returns; it is cleared in
     * onResume when the screen comes back.
     */
    private var searchClicked = false
    /**
     * Remaining destination searches. Each estimate that comes back with a price takes one away,
     * and at zero startSearch shows a toast instead of opening search.
     */
    private var searchLimit = 2

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The cast throws ClassCastException if the hosting context does not implement
        // TaximeterListener.
        listener = context as TaximeterListener
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? = inflater.inflate(R.layout.fragment_taximeter, container, false)

    override fun onDetach() {
        // Unregisters from LocationService before the listener is dropped, which ends the
        // registration made in onResume.
        LocationService.remove(this)
        super.onDetach()
        listener = null
    }

    override fun onResume() {
        super.onResume()
        // Returning from the search screen resumes this fragment, so clearing the flag here allows
        // the next search.
        searchClicked = false
        LocationService.register(this)
        // Hands the presenter a fresh stream of the bundled offline calculation data on every
        // resume.
        presenter.loadOfflineCalculation(resources.openRawResource(R.raw.offline_calculation))
    }

    override fun onSaveInstanceState(outState: Bundle) {
        outState.putBoolean("destinyRequireShow", destinyRequireShow)
        super.onSaveInstanceState(outState)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The presenter starts before the click listeners are attached, so it can already push
        // state such as setSimpleRideButton into the inflated view.
        presenter.start()
        initViews()
    }

    override fun onViewStateRestored(savedInstanceState: Bundle?) {
        super.onViewStateRestored(savedInstanceState)
        // A missing bundle, as on first creation, leaves the flag false.
        destinyRequireShow = savedInstanceState?.getBoolean("destinyRequireShow") ?: false
    }

    private fun initViews() {
        Log.d(TAG, "initViews: ")
        requireView().findViewById<CardView>(R.id.emergencyBt).setOnClickListener {
            startActivity(
                Intent(Intent.ACTION_DIAL).apply {
                    // ACTION_DIAL only opens the dialer with the number filled in; the user still
                    // places the call, so no call permission is needed.
                    data = Uri.parse("tel:190")
                }
            )
        }
        requireView().findViewById<RelativeLayout>(R.id.rideActionBt)
            .setOnClickListener {
                presenter.onRideActionClicked()
            }
        requireView().findViewById<FloatingActionButton>(R.id.taximeterFab).setOnClickListener {
            listener?.onFabClicked()
        }
        requireView().findViewById<ImageView>(R.id.closeBt).setOnClickListener {
            listener?.onCloseRequested()
        }
        requireView().findViewById<CardView>(R.id.searchDestinyBt).setOnClickListener {
            startSearch()
        }
    }

    private fun startSearch() {
        // Ignores repeated taps while a search screen is already open.
        if (searchClicked)
            return
        if (searchLimit > 0) {
            searchClicked = true
            listener?.openSearchScreen(this)
        } else {
            context?.let {
                Toast.makeText(it, getString(R.string.fragment_taximeter_search_limit), Toast.LENGTH_LONG).show()
            }
        }
    }

    override fun showError(messageCode: Int, simpleButton: Boolean) {
        // Reports the presenter's message and then undoes the loading state of whichever ride
        // button started the request.
        context?.let { Toast.makeText(it, getString(messageCode), Toast.LENGTH_LONG).show() }
        hideLoadingButton(simpleButton)
    }

    /**
     * The registration is kept, but location changes are ignored here.
     */
    override fun onLocationUpdate(location: LocationService.LocationUpdate) {}

    override fun onPlaceSelected(place: Place) {
        // Swaps the price text for a progress spinner while the chosen place is resolved;
        // showEstimatedPrice or showDestinyError swaps them back.
        view?.findViewById<TextView>(R.id.estimatedPriceText)?.collapseWidth()
        view?.findViewById<ProgressBar>(R.id.searchDestinyProgress)?.fadeIn()
        presenter.loadDestiny(place)
    }

    override fun onSearchCancelled() {}

    override fun showStartRideDialog(driverServices: List<String>, forceClientInfo: Boolean) {
        val layout = layoutInflater.inflate(R.layout.dialog_start_ride_taximeter, null)
        // The order of this array defines the index handed to the presenter as the payment method.
        val payments = resources.getStringArray(R.array.taximeter_payment_method).toList()
        layout?.findViewById<Spinner>(R.id.paymentMethodSpinner)?.adapter = ArrayAdapter(
            requireContext(),
            android.R.layout.simple_spinner_dropdown_item,
            payments
        )
        layout?.findViewById<Spinner>(R.id.serviceTypeSpinner)?.adapter = ArrayAdapter(
            requireContext(),
            android.R.layout.simple_spinner_dropdown_item,
            driverServices
        )
        // The client-info section and its input masks appear only when forced, e.g. typing
        // 12345678901 into the clientCpf field shows 123.456.789-01.
        if (forceClientInfo) {
            layout?.findViewById<LinearLayout>(R.id.clientInfoLayout)?.setVisible()
            layout?.findViewById<EditText>(R.id.clientCpf)
                ?.addTextChangedListener(MaskFormatter.createTextWatcher("###.###.###-##", layout.findViewById(R.id.clientCpf)))
            layout?.findViewById<EditText>(R.id.clientPhoneNumber)
                ?.addTextChangedListener(MaskFormatter.createTextWatcher("(##)#####-####", layout.findViewById(R.id.clientPhoneNumber)))
        }
        AlertDialog.Builder(requireContext())
            .setView(layout)
            .setPositiveButton(R.string.ok) { _, _ ->
                val paymentMethod = layout?.findViewById<Spinner>(R.id.paymentMethodSpinner)?.selectedItemPosition ?: 0
                // The presenter gets spinner positions, not labels, and position 0 is used if a
                // spinner cannot be found.
                val serviceType = layout?.findViewById<Spinner>(R.id.serviceTypeSpinner)?.selectedItemPosition ?: 0
                // The client JSON is built even when the client-info section stays hidden, so
                // untouched fields are sent as empty strings.
                presenter.startRide(
                    paymentMethod,
                    serviceType,
                    JSONObject()
                        .put("name", layout?.findViewById<EditText>(R.id.clientName)?.text.toString())
                        .put("phoneNumber", layout?.findViewById<EditText>(R.id.clientPhoneNumber)?.text.toString())
                        .put("cpf", layout?.findViewById<EditText>(R.id.clientCpf)?.text.toString())
                )
            }.create()?.also {
                // Not cancellable, so the ride starts only through the OK button.
                it.setCancelable(false)
                it.show()
            }
    }

    override fun stopRide() {
        // Closes the payment dialog before the host is asked to close the screen.
        dialogPrice?.dismiss()
        listener?.onCloseRequested()
    }

    override fun showDestinyError() {
        // Undoes the swap made in onPlaceSelected, leaving the previous estimate text in place.
        view?.findViewById<ProgressBar>(R.id.searchDestinyProgress)?.collapseWidth()
        view?.findViewById<TextView>(R.id.estimatedPriceText)?.fadeIn()
        context?.let {
            Toast.makeText(it, getString(R.string.fragment_taximeter_load_destiny_error_message), Toast.LENGTH_LONG)
                .show()
        }
    }

    override fun showRideStarted(simpleButton: Boolean) {
        // Switches the screen to its in-ride state: the title and both button labels change to
        // finishing the ride, the action button appears and the close button is hidden.
        view?.findViewById<TextView>(R.id.destinyAddressText)?.text =
            getString(R.string.fragment_taximeter_title)
        view?.findViewById<ProSwipeButton>(R.id.taximeterSwipeBt)
            ?.setText(getString(R.string.fragment_taximeter_finish_ride))
        view?.findViewById<TextView>(R.id.taximeterBtText)?.text =
            getString(R.string.fragment_taximeter_finish_ride)
        view?.findViewById<RelativeLayout>(R.id.rideActionBt)?.setVisible()
        view?.findViewById<ImageView>(R.id.closeBt)?.setGone()
        // Uses the success result icon, unlike hideLoadingButton, which shows a failure icon.
        resetLoadingButton(simpleButton)
    }

    override fun showEstimatedPrice(address: String, price: String) {
        // An empty price leaves the search count unchanged and shows the waiting text instead of a
        // value.
        if (price.isNotEmpty()) {
            // Each estimate with a price uses up one of the allowed searches
            searchLimit--
            if (searchLimit > 0)
                context?.let {
                    Toast.makeText(it, getString(R.string.fragment_taximeter_search_one_more), Toast.LENGTH_LONG)
                        .show()
                }
            view?.findViewById<TextView>(R.id.estimatedPriceText)
                ?.text = getString(R.string.fragment_taximeter_estimated, price)
        } else
            view?.findViewById<TextView>(R.id.estimatedPriceText)
                ?.text = getString(R.string.fragment_taximeter_estimated, getString(R.string.fragment_taximeter_waiting))

        view?.findViewById<ProgressBar>(R.id.searchDestinyProgress)?.collapseWidth()
        view?.findViewById<TextView>(R.id.estimatedPriceText)?.fadeIn()
        // The address is written in both cases, so a destination appears even while its price is
        // pending.
        view?.findViewById<TextView>(R.id.destinyAddressText)?.text = address
    }

    override fun showLoadRideError() {
        context?.let {
            Toast.makeText(it, getString(R.string.fragment_ride_request_load_ride_error), Toast.LENGTH_LONG).show()
        }
    }

    /**
     * Reverts only the button that was tagged "isLoading" and shows the swipe button's failed
     * result; both tags are cleared afterwards, so a later call is a no-op.
     */
    private fun hideLoadingButton(simpleButton: Boolean) {
        Log.d(TAG, "hideLoadingButton: ${view?.findViewById<RelativeLayout>(R.id.taximeterSwipeBt)?.tag}")
        if (simpleButton) {
            // The simple button was disabled when it was tagged, so it is enabled again here.
            if (view?.findViewById<FrameLayout>(R.id.taximeterBt)?.tag == "isLoading") {
                view?.findViewById<LottieAnimationView>(R.id.taximeterBtLoading)?.setGone()
                view?.findViewById<TextView>(R.id.taximeterBtText)?.setVisible()
                view?.findViewById<FrameLayout>(R.id.taximeterBt)!!.isEnabled = true
            }
        } else {
            if (view?.findViewById<ProSwipeButton>(R.id.taximeterSwipeBt)?.tag == "isLoading")
                view?.findViewById<ProSwipeButton>(R.id.taximeterSwipeBt)?.showResultIcon(false, true)
        }
        view?.findViewById<RelativeLayout>(R.id.taximeterSwipeBt)?.tag = null
        view?.findViewById<FrameLayout>(R.id.taximeterBt)?.tag = null
    }

    /**
     * Same flow as hideLoadingButton, except the swipe button shows a successful result.
     */
    private fun resetLoadingButton(simpleButton: Boolean) {
        Log.d(TAG, "hideLoadingButton: ${view?.findViewById<RelativeLayout>(R.id.taximeterSwipeBt)?.tag}")
        if (simpleButton) {
            if (view?.findViewById<FrameLayout>(R.id.taximeterBt)?.tag == "isLoading") {
                view?.findViewById<LottieAnimationView>(R.id.taximeterBtLoading)?.setGone()
                view?.findViewById<TextView>(R.id.taximeterBtText)?.setVisible()
                view?.findViewById<FrameLayout>(R.id.taximeterBt)!!.isEnabled = true
            }
        } else {
            if (view?.findViewById<ProSwipeButton>(R.id.taximeterSwipeBt)?.tag == "isLoading")
                view?.findViewById<ProSwipeButton>(R.id.taximeterSwipeBt)?.showResultIcon(true, true)
        }
        view?.findViewById<RelativeLayout>(R.id.taximeterSwipeBt)?.tag = null
        view?.findViewById<FrameLayout>(R.id.taximeterBt)?.tag = null
    }

    /**
     * Shows either a tap button or a swipe button for the ride action; both paths set the
     * "isLoading" tag and call presenter.onRideButtonClicked.
     */
    override fun setSimpleRideButton(simpleButton: Boolean) {
        if (simpleButton) {
            view?.findViewById<ProSwipeButton>(R.id.taximeterSwipeBt)?.setGone()
            // taximeterBt is looked up both as CardView and as FrameLayout, which works because
            // CardView extends FrameLayout.
            view?.findViewById<CardView>(R.id.taximeterBt)?.setVisible()
            view?.findViewById<FrameLayout>(R.id.taximeterBt)?.setOnClickListener {
                // Disabling the button and tagging it before calling the presenter stops double
                // taps until hideLoadingButton or resetLoadingButton runs.
                view?.findViewById<FrameLayout>(R.id.taximeterBt)?.isEnabled = false
                view?.findViewById<FrameLayout>(R.id.taximeterBt)?.tag = "isLoading"
                view?.findViewById<TextView>(R.id.taximeterBtText)?.setGone()
                view?.findViewById<LottieAnimationView>(R.id.taximeterBtLoading)?.setVisible()
                presenter.onRideButtonClicked()
            }
        } else {
            // The swipe button gets 0.60f as its swipe distance before its listener is attached.
            view?.findViewById<ProSwipeButton>(R.id.taximeterSwipeBt)?.setSwipeDistance(0.60f)
            view?.findViewById<ProSwipeButton>(R.id.taximeterSwipeBt)?.setOnSwipeListener(object :
                ProSwipeButton.OnSwipeListener {
                override fun onSwipeConfirm() {
                    // The swipe button has no enabled toggle here; only the tag marks it as
                    // loading for the reset methods.
                    view?.findViewById<RelativeLayout>(R.id.taximeterSwipeBt)?.tag = "isLoading"
                    presenter.onRideButtonClicked()
                }
            })
        }
    }

    override fun showManualPriceDialog() {
        val dialogLayout = layoutInflater.inflate(R.layout.dialog_manual_price_taximeter, null, false)
        val totalPrice: TextView = dialogLayout.findViewById(R.id.totalPrice)
        val txtInputPrice: TextInputEditText = dialogLayout.findViewById(R.id.txtInputPrice)
        val txtLayoutPrice: TextInputLayout = dialogLayout.findViewById(R.id.txtLayoutPrice)
        txtInputPrice.addTextChangedListener(PriceTextWatcher(totalPrice, txtLayoutPrice))
        // The positive button is created without a listener and replaced after show(), so a blank
        // entry keeps the dialog open instead of closing it.
        val dialog = AlertDialog.Builder(requireContext())
            .setView(dialogLayout)
            .setPositiveButton(R.string.ok, null)
            .setCancelable(false)
            .show()
        dialog.getButton(AlertDialog.BUTTON_POSITIVE)?.setOnClickListener {
            // Blank input sets an error on the layout and leaves the dialog open.
            if (txtInputPrice.text.isNullOrBlank()) {
                txtLayoutPrice.error = getString(R.string.fragment_taximeter_manual_price_error_message)
                return@setOnClickListener
            }
            txtLayoutPrice.isErrorEnabled = false
            presenter.setManualPrice(txtInputPrice.text.toString().toDouble())
            dialog.dismiss()
        }
    }

    override fun showRidePayment(ridePaymentInfo: RideManager.RideCallback) {
        // Only a hidden, already created dialog is shown again when the fragment isn't visible
        if ((!isAdded || !isVisible || dialogPrice != null) && dialogPrice?.isShowing != false)
            return
        // When the fragment is hidden, this reshows the existing dialog if it was dismissed, e.g.
        // after it was hidden while the screen was in the background.
        if (!isAdded || !isVisible) {
            dialogPrice?.show()
            return
        }

        // When visible, a new dialog replaces any earlier one that is no longer showing.
        val view = layoutInflater.inflate(R.layout.dialog_finish_ride_taximeter, null)
        view?.findViewById<TextView>(R.id.ridePriceText)?.text =
            NumberFormat.getCurrencyInstance().format(ridePaymentInfo.ridePrice())
        view?.findViewById<TextView>(R.id.distancePriceText)?.text =
            NumberFormat.getCurrencyInstance().format(ridePaymentInfo.distancePrice())
        view?.findViewById<TextView>(R.id.timePriceText)?.text =
            NumberFormat.getCurrencyInstance().format(ridePaymentInfo.timePrice())
        view?.findViewById<TextView>(R.id.totalPriceText)?.text =
            NumberFormat.getCurrencyInstance().format(ridePaymentInfo.totalPrice())
        // The received amount is filled with the same total as the total price.
        view?.findViewById<TextView>(R.id.totalReceivedText)?.text =
            NumberFormat.getCurrencyInstance().format(ridePaymentInfo.totalPrice())

        dialogPrice = AlertDialog.Builder(requireContext()).setView(view).setPositiveButton(R.string.ok, null)
            .setCancelable(false).create()
        dialogPrice?.show()
        // The OK handler is attached after show() because AlertDialog creates its buttons only
        // when shown. Overriding the click keeps the dialog open; it is closed through
        // stopRide.
        dialogPrice?.getButton(AlertDialog.BUTTON_POSITIVE)?.setOnClickListener {
            // Confirming only calls the presenter; the dialog stays open until stopRide dismisses
            // it.
            presenter.confirmPayment()
        }
        dialogPrice?.show()
    }

    override fun setDestinationInfo(address: String, price: String) {
        // The search button is shown even for an empty address, in which case the existing address
        // and price texts stay as they are.
        view?.findViewById<CardView>(R.id.searchDestinyBt)?.setVisible()
        if (address.isNotEmpty()) {
            view?.findViewById<TextView>(R.id.destinyAddressText)?.text = address
            view?.findViewById<TextView>(R.id.estimatedPriceText)?.text =
                getString(R.string.fragment_taximeter_estimated, price)
        }
    }

    override fun openNavigation(destiny: LatLng) {
        // Without a known current location, nothing is launched.
        LocationService.getCurrentLocation() ?: return
        // A geo URI at 0,0 with a query puts the map on the query point, e.g. destiny 10.5, 20.25
        // gives "geo:0,0?q=10.5,20.25".
        val gmmIntentUri = Uri.parse("geo:0,0?q=${destiny.latitude},${destiny.longitude}")
        val mapIntent = Intent(Intent.ACTION_VIEW, gmmIntentUri)
        startActivity(mapIntent)
    }

    override fun showDestinationRequired() {
        // Shown only when no such dialog is on screen and the saved flag is still false; the flag
        // is never reset in this class, so the dialog appears at most once per saved state.
        if ((destinationDialog == null || destinationDialog?.isShowing == false) && !destinyRequireShow) {
            val mContext = context ?: return
            // The context is checked with isValid before a dialog is built on it.
            if (mContext.isValid()) {
                destinyRequireShow = true
                destinationDialog = AlertDialog.Builder(mContext)
                    .setTitle(R.string.fragment_taximeter_destination_required_title)
                    .setMessage(R.string.fragment_taximeter_destination_required_message)
                    .setPositiveButton(getString(R.string.ok), null)
                    .setCancelable(false)
                    .show()
            }
        }
    }

    companion object {
        const val TAG = "TaximeterFragment"

        /**
         * Factory for the hosting activity; the fragment takes no arguments.
         */
        @JvmStatic
        fun create(): TaximeterFragment = TaximeterFragment()
    }

    /**
     * Implemented by the hosting activity, as enforced by the cast in onAttach; search results
     * come back to the SearchListener passed to openSearchScreen.
     */
    interface TaximeterListener {
        fun openSearchScreen(listener: SimpleSearchActivity.SearchListener)
        fun onFabClicked()
        fun onRideFinished()
        fun onCloseRequested()
    }
}
