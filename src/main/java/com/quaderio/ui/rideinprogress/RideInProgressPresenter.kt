/*
 * Drives the in-progress ride screen by turning the status of RideManager's current ride into view
 * calls. initRideInfo is the main entry point and runs again whenever the connection returns. It
 * loads the ride, sets up ride info (unless the ride is Accepted) and then calls setCurrentStep,
 * which picks the screen to show. nextStep either saves the next status through RideManager or,
 * once the ride is Completed, saves the rating and comment collected by the setters, and then runs
 * setCurrentStep again. Background work runs in coroutines started with launch, and every view
 * call is passed back through runOnMainThread.
 */
package com.quaderio.ui.rideinprogress

import android.util.Log
import com.mobapps.driver.gocar.R
import com.quaderio.core.ConnectionManager
import com.quaderio.core.Driver
import com.quaderio.core.RideManager
import com.quaderio.core.base.BasePresenter
import com.quaderio.core.config.AppConfigHolder
import com.quaderio.data.ParseRide
import com.quaderio.services.location.LocationManager
import com.quaderio.utils.parseGeoPointToLatLng
import com.quaderio.utils.runOnMainThread
import java.io.InputStream
import kotlinx.coroutines.launch

/**
 * State kept between calls: the rating and comment wait here until nextStep saves them at
 * Completed, and promotionMessage is cached so the promotional code is fetched at most once per
 * presenter.
 */
class RideInProgressPresenter(private val view: RideInProgressView) : BasePresenter() {

    companion object {
        private const val TAG = "RideInProgressPresenter"
    }

    /**
     * Must be set through initJsScript before the ride reaches ConfirmPriceLocal. Reading it
     * earlier throws UninitializedPropertyAccessException inside getPaymentInfo's try, which ends
     * in resetLoadingState.
     */
    private lateinit var jsScript: InputStream
    /**
     * Stays null until setClientRating is called, and is passed to saveRating as it is.
     */
    private var clientRatingValue: Float? = null
    private var rideComment: String? = null
    private var promotionMessage: String? = null

    /**
     * Only reached from setCurrentStep at ConfirmPriceLocal. The ending screen opens at once, and
     * the price is computed in the background afterwards. On success the view gets the amounts; on
     * any exception it only has its loading state reset.
     */
    private fun getPaymentInfo() {
        Log.d(TAG, "getPaymentInfo: ")

        view.openEndingRideScreen()
        launch {
            // Tracking is turned off before the calculation, so it stays off even when the
            // calculation fails.
            LocationManager.getInstance().disableTracking()
            try {
                val ridePaymentInfo = RideManager.calculatePaymentInfo(jsScript)

                runOnMainThread {
                    // Missing amounts show as 0.0. durationValue and paymentMethod are passed through
                    // unchanged, so the view must accept them as they come.
                    val rideValue = ridePaymentInfo.rideValue ?: 0.0
                    // For example, a null discount with a rideValue of 12.5 is shown as 12.5 and
                    // 0.0.
                    val discount = ridePaymentInfo.discount ?: 0.0
                    val taxes = ridePaymentInfo.taxes ?: 0.0

                    val durationValue = ridePaymentInfo.durationValue
                    val finalValue = ridePaymentInfo.finalValue ?: 0.0
                    val paymentMethod = ridePaymentInfo.paymentMethod

                    view.showPaymentInfo(rideValue, discount, taxes, durationValue, finalValue, paymentMethod)
                }

            } catch (e: Exception) {
                e.printStackTrace()

                runOnMainThread {
                    view.resetLoadingState()
                }
            }
        }
    }

    /**
     * Calls the view directly, so it must run on the main thread; every caller here wraps it in
     * runOnMainThread. Any status not listed, including a null ride, ends in finishRide.
     */
    private fun setCurrentStep() {
        val currentRide = RideManager.currentRide
        Log.d(TAG, "setCurrentStep currentStatus=${currentRide?.status}")

        val status = RideManager.currentRide?.status
        when (status) {
            is ParseRide.Status.Accepted -> {
                // Ride info for Accepted is loaded only here, because initRideInfo skips
                // setupRideInfo for that status, so the info is still set up once per pass.
                launch {
                    setupRideInfo()
                }
            }

            is ParseRide.Status.ConfirmWaitingClient -> view.showConfirmArrivalDialog()

            is ParseRide.Status.WaitingClient ,
            is ParseRide.Status.LocalStarted -> view.showDriverWaitingScreen()

            is ParseRide.Status.Started -> {
                // If the ride has become null, the started screen is skipped, but onRideStarted
                // below still runs.
                RideManager.currentRide?.let {
                    view.showRideStartedScreen(
                        it.destinationPoint, it.addressDestinationText,
                        it.additionalDestinationNote, it.isDelivery
                    )
                }

                // Runs on every pass through Started, including each one triggered by a reconnect.
                ConnectionManager.onRideStarted()
            }

            is ParseRide.Status.Delivered -> view.showPackageDelivered()

            is ParseRide.Status.ConfirmPriceLocal -> getPaymentInfo()

            is ParseRide.Status.Completed -> view.showRateClientForm()

            else -> view.finishRide()
        }
    }

    /**
     * Refreshes the ride first, then sends the ride info, possibly the promotional message,
     * connects the chat and records the ride id on Driver. Does nothing when the refreshed ride is
     * null.
     */
    private suspend fun setupRideInfo() {
        Log.d(TAG, "setupRideInfo")

        var clientContactPhone: String? = null

        RideManager.updateCurrentRide()
        val currentRide = RideManager.currentRide

        if (currentRide != null) {
            clientContactPhone = currentRide.clientContactPhone

            // When this config flag is set, the view gets a null phone instead of the client's
            // number.
            if(AppConfigHolder.getConfig().isEsconderNumeroPassageiro) {
                clientContactPhone = null
            }

            // setup promotion message
            if (currentRide.promotionalCode != null && promotionMessage == null) {
                currentRide.promotionalCode?.fetch<com.parse.ParseObject>()
                promotionMessage = currentRide.promotionalCode?.getString("messagem_motorista") ?: ""
            }

            runOnMainThread {
                view.showRideInfoScreen(
                    currentRide.addressOriginPoint.parseGeoPointToLatLng(),
                    currentRide.addressOriginText,
                    currentRide.addressOriginComplement,
                    currentRide.addressOriginNumber,
                    currentRide.clientName,
                    currentRide.clientImageUrl,
                    clientContactPhone,
                    currentRide.paymentMethodText,
                    currentRide.clientRideCount,
                    currentRide.clientRating,
                    currentRide.orderDetails != null,
                    currentRide.reference
                )
            }

            // The promotional banner only shows in the two statuses before the trip starts.
            if (currentRide.status is ParseRide.Status.Accepted || currentRide.status is ParseRide.Status.WaitingClient) {
                runOnMainThread {
                    view.showPromotionalMessages(
                        (currentRide.promotionalCode != null),
                        promotionMessage,
                        currentRide.clientCompany != null
                    )
                }
            }

            // The chat is connected only when it is not already connected, and the ride is saved
            // right after connecting.
            if (!ConnectionManager.isChatConnected()) {
                ConnectionManager.connectChat(currentRide.chat.objectId)
                currentRide.save()
            }

            // Stores the current ride id on the loaded Driver and updates it, on every call that
            // finds a ride.
            Driver.load().let {
                it.setCurrentRideId(currentRide.id)
                it.update()
            }
        }
    }

    /**
     * A reconnect reloads the ride and picks the screen again, because status may have changed
     * while offline.
     */
    override fun onConnectionChanged(isConnected: Boolean, airplaneMode: Boolean) {
        super.onConnectionChanged(isConnected, airplaneMode)

        if (isConnected) initRideInfo()
    }

    /**
     * Only checks the ride held in memory and loads nothing.
     */
    fun checkState() {
        Log.d(TAG, "checkState:  currentRide:${RideManager.currentRide}")

        if (RideManager.currentRide == null) view.finishRide()
    }

    /**
     * Reloads the ride and reads four fields from orderDetails. If orderDetails is null, no popup
     * or error is shown. Any exception while loading or reading shows the order-detail error
     * dialog.
     */
    fun getOrderDetail() {
        launch {
            try {
                val currentRide = RideManager.loadCurrentRide().currentRide

                if (currentRide != null) {
                    currentRide.orderDetails?.let { json ->
                        val idOrder = if (json.has("idOrder") && !json.getString("idOrder").isNullOrEmpty()) {
                            json.getString("idOrder")
                        } else ""

                        val clientName = if (json.has("clientName") && !json.getString("clientName").isNullOrEmpty()) {
                            json.getString("clientName")
                        } else ""

                        val phoneNumber = if (json.has("phoneNumber") && !json.getString("phoneNumber").isNullOrEmpty()) {
                            json.getString("phoneNumber")
                        } else ""

                        val description = if (json.has("description") && !json.getString("description").isNullOrEmpty()) json.getString("description") else ""

                        runOnMainThread {
                            view.showOrderPopup(idOrder, clientName, phoneNumber, description)
                        }
                    }
                }
            } catch (e: Exception) {
                // Config is read again on the error path so the dialog matches the button style.
                val simpleButton = AppConfigHolder.getConfig().simpleRideButton

                runOnMainThread {
                    view.showErrorDialog(
                        R.string.ride_in_progress_load_order_detail_error,
                        simpleButton
                    )
                }

                e.printStackTrace()
            }
        }
    }

    fun initButton() {
        launch {
            // The config is read in the coroutine, and only the view call is moved to the main
            // thread.
            val simpleButton = AppConfigHolder.getConfig().simpleRideButton
            runOnMainThread {
                view.configureSwipeButton(simpleButton)
            }
        }
    }

    /**
     * Only stores the stream; it is first read when getPaymentInfo calculates the payment.
     */
    fun initJsScript(jsScript: InputStream) {
        Log.d(TAG, "initJsScript:")

        this.jsScript = jsScript
    }

    /**
     * Any exception from loading or setting up the ride shows the load-ride error instead of
     * changing the screen.
     */
    fun initRideInfo() {
        launch {
            try {
                val currentRide = RideManager.loadCurrentRide().currentRide

                if (currentRide != null) {
                    Log.d(TAG, "initRideInfo: ride:\$$currentRide currentStatus=${currentRide.status}")
                    // Statuses other than Accepted are set up here; Accepted is left to
                    // setCurrentStep, which launches setupRideInfo itself.
                    if (currentRide.status !is ParseRide.Status.Accepted)
                        setupRideInfo()
                }

                // Runs even when no ride was loaded, so setCurrentStep falls through to
                // finishRide.
                runOnMainThread {
                    setCurrentStep()
                }
            } catch (e: Exception) {
                val simpleButton = AppConfigHolder.getConfig().simpleRideButton
                runOnMainThread {
                    view.showErrorDialog(
                        R.string.ride_in_progress_error_load_ride,
                        simpleButton
                    )
                }

                e.printStackTrace()
            }
        }
    }

    /**
     * Completed and every other status follow two different paths; both finish by redrawing
     * through setCurrentStep or by showing an error dialog.
     */
    fun nextStep() {
        val currentRide = RideManager.currentRide
        Log.d(TAG, "nextStep: currentStatus=${currentRide?.status}")

        val simpleRideButton = AppConfigHolder.getConfig().simpleRideButton

        // At Completed there is no status to save. Instead the rating and comment are saved, a
        // scheduled ride is announced if one exists, and the screen is picked again.
        if (currentRide?.status is ParseRide.Status.Completed) {
            launch {
                try {
                    Log.d(TAG, "nextStep: saveRating")
                    RideManager.currentRide?.saveRating(clientRatingValue, rideComment)

                    if (RideManager.hasScheduledRide()) {
                        runOnMainThread {
                            view.showStartScheduledRideMessage()
                        }
                    }

                    runOnMainThread { setCurrentStep() }

                } catch (e: Exception) {
                    e.printStackTrace()
                    runOnMainThread {
                        view.showErrorDialog(R.string.error_loading_data, simpleRideButton)
                    }
                }
            }
        }
        else {
            launch {
                val simpleButton = AppConfigHolder.getConfig().simpleRideButton
                try {
                    // Saves the next status and returns a SaveResult, which decides whether the
                    // screen advances or an error shows.
                    val result = RideManager.saveNextStatus()
                    Log.d(TAG, "nextStep: result=$result ride:\$${RideManager.currentRide} " +
                            "currentStatus=${RideManager.currentRide?.status}")

                    runOnMainThread {
                        // Anything other than SUCCESS leaves the screen as it is. LocalStarted
                        // gets the start-ride error before the result is checked, other statuses
                        // get the generic error only on ERROR, and any other result shows nothing.
                        if (result == ParseRide.SaveResult.SUCCESS) setCurrentStep()
                        else {
                            if (RideManager.currentRide?.status is ParseRide.Status.LocalStarted) {
                                view.showErrorDialog(
                                    R.string.ride_in_progress_error_start_ride,
                                    simpleButton
                                )
                            } else if (result == ParseRide.SaveResult.ERROR) {
                                view.showErrorDialog(R.string.error_loading_data, simpleButton)
                            }
                        }
                    }
                } catch (e: Exception) {
                    runOnMainThread {
                        view.showErrorDialog(R.string.error_loading_data, simpleButton)
                    }
                }
            }
        }
    }

    fun setClientRating(rating: Float) {
        Log.d(TAG, "setClientRating: rating=$rating")
        clientRatingValue = rating
    }

    /**
     * The value is stored in RideManager before nextStep runs, so saveNextStatus can use it.
     */
    fun setFinalValue(value: Double) {
        Log.d(TAG, "setFinalValue: $value")
        RideManager.setFinalValue(value)
        nextStep()
    }

    fun setRideComment(comment: String?) {
        Log.d(TAG, "setRideComment: comment=$comment")
        rideComment = comment
    }
}
