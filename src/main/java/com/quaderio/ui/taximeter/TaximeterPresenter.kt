/*
 * Runs the taximeter screen for rides the driver starts by hand, with RideManager's current ride
 * as the shared ride state. onRideButtonClicked chooses by that ride: with none it loads the
 * driver's service into services and opens the start dialog, a started ride is moved to its next
 * status and priced, any other state is priced again. startRide saves the new ride and makes it
 * current, updateLocalPrice and setManualPrice produce the price, and confirmPayment saves the
 * last status and clears the ride. Each entry point launches a coroutine through BasePresenter and
 * reaches the view only inside runOnMainThread.
 */
package com.quaderio.ui.taximeter

import android.util.Log
import com.mobapps.driver.gocar.R
import com.parse.ParseGeoPoint
import com.parse.ParseObject
import com.quaderio.core.Driver
import com.quaderio.core.LocationService
import com.quaderio.core.RideManager
import com.quaderio.core.base.BasePresenter
import com.quaderio.core.config.AppConfigHolder
import com.quaderio.core.resetCurrentRide
import com.quaderio.data.ParseRide
import com.quaderio.data.Place
import com.quaderio.utils.runOnMainThread
import java.io.InputStream
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * Taximeter rides: rows of `CorridaOffline` (ParseRide) with taxista, status (Started, then
 * ConfirmPriceLocal and Completed), origem (the last location), metodo_pagamento, servico (the
 * driver's `servico`), dados_cliente {name, phoneNumber, cpf}; the destination search adds
 * destino_texto, destino_estimado and valor_estimado, the price adds total.
 */
class TaximeterPresenter(val view: TaximeterView) : BasePresenter() {

    companion object {
        private const val TAG = "TaximeterPresenter"

        /** In the order of R.array.taximeter_payment_method. */
        private val PAYMENT_METHODS = listOf(
            ParseRide.RidePaymentMethod.Money(),
            ParseRide.RidePaymentMethod.CreditMachine(),
            ParseRide.RidePaymentMethod.DebitMachine()
        )
    }

    /** Set by loadOfflineCalculation (onResume); a price asked before it falls to the manual price. */
    private lateinit var jsScript: InputStream
    /**
     * Filled when the start dialog opens; startRide picks an entry by the dialog's index, so the
     * list must stay as it was when the names were shown.
     */
    private var services: List<ParseObject> = emptyList()
    /**
     * Kept after loadDestiny so a destination chosen before the ride can be checked when the ride
     * button is pressed and applied once startRide succeeds.
     */
    private var destiny: Place? = null

    fun start() {
        launch {
            try {
                val simpleButton = AppConfigHolder.config().simpleRideButton
                // Awaits RideManager first, so a ride it already holds is shown as started instead
                // of the start button.
                val ride = RideManager.awaitInstance().currentRide
                runOnMainThread {
                    if (ride == null) view.setSimpleRideButton(simpleButton) else view.showRideStarted(simpleButton)
                }
                // Inside the same try, so its failure also shows the load error, after the button
                // has already been drawn.
                InitRideInfoCoroutine(this@TaximeterPresenter)()
            } catch (e: Exception) {
                e.printStackTrace()
                runOnMainThread { view.showLoadRideError() }
            }
        }
    }

    /**
     * The stream is only stored here; updateLocalPrice hands it to
     * RideManager.calculatePaymentInfo.
     */
    fun loadOfflineCalculation(stream: InputStream) {
        jsScript = stream
    }

    /** Opens the navigation to the searched destination. */
    fun onRideActionClicked() {
        launch { LoadNavigationCoroutine(this@TaximeterPresenter)() }
    }

    /** No ride: the start dialog; a started ride: finish it and price it; else the price again. */
    fun onRideButtonClicked() {
        launch {
            // Declared before the try so the catch can still pass the flag; it stays false when
            // reading the config itself fails.
            var simpleButton = false
            try {
                val config = AppConfigHolder.config()
                simpleButton = config.simpleRideButton
                // Read directly, unlike start, which awaits the RideManager instance first.
                val ride = RideManager.currentRide
                when {
                    // This branch must come before the plain no-ride branch, which would otherwise
                    // open the start dialog without a destination.
                    ride == null && config.forceOfflineRideDestiny && destiny == null -> runOnMainThread {
                        view.showError(R.string.fragment_taximeter_destination_required_message, config.simpleRideButton)
                    }
                    ride == null -> {
                        // The driver has one servico pointer, so the list holds zero or one
                        // service; a missing pointer leaves it empty and the dialog gets no names.
                        services = listOfNotNull(Driver.load().driverObject.getParseObject("servico")?.fetchIfNeeded<ParseObject>())
                        // A service without nome still gets a slot, as an empty string, so names
                        // and services keep the same indices.
                        val names = services.map { it.getString("nome") ?: "" }
                        runOnMainThread { view.showStartRideDialog(names, config.taximeterUserInformation) }
                    }
                    // The started ride is moved to its next status before it is priced; when that
                    // save fails no price is asked and the error is shown.
                    ride.status is ParseRide.Status.Started ->
                        if (RideManager.saveNextStatus() == ParseRide.SaveResult.SUCCESS) updateLocalPrice()
                        else runOnMainThread { view.showError(R.string.error_loading_data, config.simpleRideButton) }
                    else -> updateLocalPrice()
                }
            } catch (e: Exception) {
                e.printStackTrace()
                // Any exception, from the config, the service fetch or the status save, ends here
                // with the last known button flag.
                runOnMainThread { view.showError(R.string.error_loading_data, simpleButton) }
            }
        }
    }

    /** Saves a new `CorridaOffline` ride, started, and makes it the current taximeter ride. */
    fun startRide(paymentMethod: Int, serviceType: Int, clientInfo: JSONObject) {
        launch {
            var simpleButton = false
            try {
                simpleButton = AppConfigHolder.config().simpleRideButton
                // A new object in the CorridaOffline class; nothing reaches the server until save
                // below.
                val ride = ParseRide(ParseObject("CorridaOffline"))
                ride.driver = Driver.load().driverObject
                ride.status = ParseRide.Status.Started()
                // Without a known location the ride is saved with no origem.
                LocationService.lastLocation()?.let { ride.parseObject.put("origem", ParseGeoPoint(it.latitude, it.longitude)) }
                // paymentMethod is a position in PAYMENT_METHODS; a value outside 0..2 throws,
                // lands in the catch and no ride is saved.
                ride.parseObject.put("metodo_pagamento", PAYMENT_METHODS[paymentMethod].parseObject)
                // An out-of-range serviceType is ignored instead of failing, and the ride is then
                // saved without servico.
                services.getOrNull(serviceType)?.let { ride.parseObject.put("servico", it) }
                ride.parseObject.put("dados_cliente", clientInfo)
                // setAddressInformation uses SetAddressInfoAction only when the ride it gets has a
                // non-null estimatedPriceOffline, so the non-null start value matters there.
                ride.estimatedPriceOffline = 0.0
                // On a failed save the ride is not made current, so the screen stays in its
                // no-ride state.
                if (ride.save() != ParseRide.SaveResult.SUCCESS) {
                    runOnMainThread { view.showError(R.string.fragment_taximeter_start_ride_error, simpleButton) }
                    return@launch
                }
                // The ride becomes current only after a successful save, and it is persisted with
                // its status id before tracking starts.
                RideManager.currentRide = ride
                RideManager.persistRide("currentTaximeterRide", ride.getId(), ride.getStatus().objectId)
                RideManager.startTracking()
                Log.d(TAG, "startRide: ${ride.getId()}")
                runOnMainThread { view.showRideStarted(simpleButton) }
                // Loads the ride details for the new ride, the same step start runs.
                InitRideInfoCoroutine(this@TaximeterPresenter)()
                // A destination chosen before the ride started is written onto the new ride now.
                destiny?.let { setAddressInformation(it) }
            } catch (e: Exception) {
                e.printStackTrace()
                runOnMainThread { view.showError(R.string.fragment_taximeter_start_ride_error, simpleButton) }
            }
        }
    }

    fun loadDestiny(place: Place) {
        // Stored before the coroutine starts, so the ride button and startRide see it even before
        // SetAddressCoroutine finishes.
        destiny = place
        launch { SetAddressCoroutine(this@TaximeterPresenter, place)() }
    }

    /** The ride's destination and its offline estimate; before a ride, the place alone. */
    suspend fun setAddressInformation(place: Place) {
        try {
            // Without a current ride the let block is skipped, so nothing is written and ride
            // stays null.
            val ride = RideManager.currentRide?.let {
                it.addressDestinationText = place.primaryText
                RideManager.setDestination(place)
            }
            // A null ride or a null estimate takes the fallback action, which receives only the
            // place.
            if (ride?.estimatedPriceOffline != null)
                runOnMainThread(SetAddressInfoAction(ride, this, place))
            else
                runOnMainThread(SetAddressInfoFallbackAction(this, place))
        } catch (e: Exception) {
            e.printStackTrace()
            runOnMainThread { view.showDestinyError() }
        }
    }

    /** The price of the finished ride (cloud, or the offline script); failing that, the manual price. */
    fun updateLocalPrice() {
        // Any failure, including calculatePaymentInfo throwing, goes to ReloadAction rather than
        // to an error message.
        launch {
            try {
                val ridePaymentInfo = RideManager.calculatePaymentInfo(jsScript)
                runOnMainThread(SelectRideAction(this@TaximeterPresenter, ridePaymentInfo))
            } catch (e: Exception) {
                e.printStackTrace()
                runOnMainThread(ReloadAction(this@TaximeterPresenter))
            }
        }
    }

    fun setManualPrice(value: Double) {
        // The value is stored in RideManager first, so the recalculation that follows runs with it
        // in place.
        RideManager.setFinalValue(value)
        updateLocalPrice()
    }

    /** Completes the ride with its price and closes it. */
    fun confirmPayment() {
        launch {
            var simpleButton = false
            try {
                simpleButton = AppConfigHolder.config().simpleRideButton
                // resetCurrentRide runs only after the status save succeeded, so a failed save
                // keeps the ride open for another try.
                if (RideManager.saveNextStatus() == ParseRide.SaveResult.SUCCESS) {
                    resetCurrentRide()
                    runOnMainThread(StopRideAction(this@TaximeterPresenter))
                } else runOnMainThread { view.showError(R.string.error_loading_data, simpleButton) }
            } catch (e: Exception) {
                e.printStackTrace()
                runOnMainThread { view.showError(R.string.error_loading_data, simpleButton) }
            }
        }
    }
}
