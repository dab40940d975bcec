/*
 * Holds the driver's current ride and the pending or scheduled request as shared mutable state,
 * and moves rides through their life cycle. That covers push handlers, accepting and rejecting,
 * advancing the status on the server, pricing, cancelling and tracking. Entry points first call
 * awaitInstance, which restores the stored state once under a mutex and releases any ride no
 * longer in progress. Changes to the ride or request are mirrored in preferences and local copies.
 * Tracking ticks repeat on a main-looper handler while a ride is in progress.
 */
package com.quaderio.core

import com.quaderio.core.config.AppConfigHolder
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.google.android.gms.maps.model.LatLng
import com.parse.ParseCloud
import com.parse.ParseException
import com.parse.ParseGeoPoint
import com.quaderio.data.ParseRide
import com.quaderio.data.Place
import com.quaderio.data.db.AppRoomDatabase
import com.quaderio.data.get
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import java.io.InputStream

/**
 * Corrida atual e requisição atual do motorista. As peças de core/ (initializeRideState,
 * onNewRequestHandling, paymentInfo, saveBoardingInfo, cancelAndNotify, saveTrackingLog,
 * scheduleTrackingTick, fareEstimateOffline, geocodeAddress) fazem o trabalho; este objeto as chama.
 */
object RideManager {
    private const val TAG = "RideManager"

    /** Erro que a função cancelRide da nuvem devolve quando a corrida já estava cancelada. */
    private const val ERROR_CODE_RIDE_CANCELED = 269

    /**
     * The ride being served, stored under currentRide or currentTaximeterRide depending on its
     * kind.
     */
    var currentRide: ParseRide? = null
    /**
     * Either a request still in NewRequest waiting for an answer, or an accepted second ride
     * waiting for currentRide to end; its status tells which.
     */
    var currentRequest: ParseRide? = null

    /** Requisição cujo formulário ficou na tela sem resposta (cancelada ou recusada). */
    var pendingForm: ParseRide? = null

    /** Distância (m) e tempo (s) do motorista até o embarque da requisição. */
    var distance: Double? = null
    var duration: Double? = null

    var trackingHandler: Handler? = Handler(Looper.getMainLooper())
    /**
     * Each tick starts a tracking-log upload without waiting for it. It reschedules itself only
     * while a ride is in progress, so the chain ends by itself when the ride ends.
     */
    val trackingTick: Runnable = Runnable {
        scope.launch { saveTrackingLog(currentRide?.isTaximeter() == true) }
        if (isInRide()) scheduleTrackingTick()
    }

    /**
     * SupervisorJob keeps one failed launch from cancelling the others.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val mutex = Mutex()
    private var initialized = false

    interface CancellationCallback {
        fun onResult(isSecondRide: Boolean)
        fun onDone(done: Boolean) {}
    }

    /** Valores do preço na ordem de paymentInfo: preco_corrida, desconto_promocao, taxa, tempo, valor_final. */
    class RideCallback(
        val rideValue: Double?,
        val discount: Double?,
        val taxes: Double?,
        val durationValue: Double?,
        val finalValue: Double?,
        val paymentMethod: String?
    ) {
        /**
         * distancePrice is what remains of rideValue after taxes and time. For example, rideValue
         * 20, taxes 3 and durationValue 5 give 12.
         */
        fun ridePrice(): Double = taxes ?: 0.0
        fun distancePrice(): Double = (rideValue ?: 0.0) - ridePrice() - timePrice()
        fun timePrice(): Double = durationValue ?: 0.0
        fun totalPrice(): Double = finalValue ?: 0.0
    }

    fun currentRide(): ParseRide? = currentRide

    /** Carrega uma vez o estado guardado (corrida e requisição). */
    suspend fun awaitInstance(): RideManager = mutex.withLock {
        // The mutex makes concurrent callers wait for the one restoring state, so
        // initializeRideState runs once per process.
        if (!initialized) {
            withContext(Dispatchers.IO) { initializeRideState() }
            initialized = true
            if (currentRide != null) startTracking()
        }
        // A ride rated or ended meanwhile is let go (the scheduled one, if any, takes its place).
        if (currentRide?.isInProgress() == false) resetCurrentRide()
        this
    }

    /** Recarrega a corrida do servidor; uma corrida encerrada dá lugar à agendada ou a nenhuma. */
    suspend fun refresh(): RideManager {
        // The ride is reloaded from the server first, so awaitInstance judges whether it is in
        // progress from the fresh status.
        updateCurrentRide()
        return awaitInstance()
    }

    suspend fun loadCurrentRide(): RideManager = refresh()

    fun isInRide(): Boolean = currentRide?.isInProgress() == true

    fun isRequestPending(): Boolean = currentRequest?.getStatus() is ParseRide.Status.NewRequest

    fun hasScheduledRide(): Boolean = currentRequest?.getStatus() is ParseRide.Status.Accepted

    fun persistRide(key: String, rideId: String?, statusId: String?) = persistRideInfo(key, rideId, statusId)

    /** Push de nova requisição. */
    fun continueRequest(rideId: String, callback: CancellationCallback) {
        // Failures are only printed. Without a last known location, the push is dropped.
        scope.launch {
            try {
                awaitInstance()
                val location = LocationService.lastLocation() ?: return@launch
                coroutineScope { onNewRequestHandling(location, rideId, callback) }
                // Reached only if the handler made this ride the request. Its id is saved under
                // currentRequest, and any earlier boarding distance and time are cleared.
                currentRequest?.takeIf { it.getId() == rideId }?.let {
                    distance = null
                    duration = null
                    persistRide("currentRequest", it.getId(), it.getStatus().objectId)
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    /** Push de corrida cancelada pelo passageiro. */
    fun cancelRequest(rideId: String, callback: CancellationCallback) {
        scope.launch {
            try {
                awaitInstance()
                DriverLog.recordRideStatus(rideId, DriverLog.RideStatus.CANCELEDBYPASSENGER)
                // An id that matches neither the request nor the ride only leaves the
                // CANCELEDBYPASSENGER record.
                when (rideId) {
                    currentRequest?.getId() -> {
                        // The request is kept in pendingForm before it is cleared. The callback
                        // gets true when a ride is still in progress, meaning the cancelled
                        // request was a second ride.
                        pendingForm = currentRequest
                        clearRequest()
                        callback.onResult(currentRide != null)
                    }
                    currentRide?.getId() -> {
                        // Releasing the ride promotes an accepted scheduled request, if there is
                        // one, to current ride.
                        resetCurrentRide()
                        finishCancellation()
                        callback.onResult(false)
                        cancelAndNotify(callback)
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    suspend fun saveAccept(): ParseRide.SaveResult = withContext(Dispatchers.IO) {
        val request = currentRequest ?: return@withContext ParseRide.SaveResult.ERROR
        val driver = Driver.load()
        // With the credits service on, a driver with zero or negative credits cannot accept.
        if (AppConfigHolder.config().creditsService && driver.credits <= 0.0)
            return@withContext ParseRide.SaveResult.ERROR_DRIVER_NO_CREDITS
        // A corrida é relida: cancelada ou aceita por outro motorista no meio-tempo, não é aceita.
        val stored = ParseRide.get(request.getId()) ?: return@withContext ParseRide.SaveResult.ERROR
        // Any status other than NewRequest clears the request locally and reports
        // ERROR_RIDE_CANCELED, whatever that status is.
        if (stored.getStatus() !is ParseRide.Status.NewRequest) {
            clearRequest()
            return@withContext ParseRide.SaveResult.ERROR_RIDE_CANCELED
        }
        stored.status = ParseRide.Status.Accepted()
        stored.driver = driver.driverObject
        // A failed save changes nothing locally, and currentRequest still holds the earlier copy.
        if (stored.save() != ParseRide.SaveResult.SUCCESS) return@withContext ParseRide.SaveResult.ERROR
        DriverLog.onNewRideAccepted(stored.getId())
        DriverLog.recordRideStatus(stored.getId(), DriverLog.RideStatus.ACCEPTED)
        pendingForm = null
        // For a first ride, the request key is cleared and the ride becomes current, is linked to
        // the driver record and starts tracking.
        if (currentRide == null) {
            clearRequest()
            currentRide = stored
            persistRide("currentRide", stored.getId(), stored.getStatus().objectId)
            driver.setCurrentRideId(stored.getId())
            driver.update()
            startTracking()
        } else {
            // Segunda corrida: fica agendada como requisição aceita até a atual terminar.
            currentRequest = stored
            persistRide("currentRequest", stored.getId(), stored.getStatus().objectId)
        }
        ParseRide.SaveResult.SUCCESS
    }

    /** Recusa a requisição ainda não respondida; uma segunda corrida já aceita fica agendada. */
    suspend fun rejectCurrentRequest() {
        // Only a request in NewRequest is handled; with no such request this returns without doing
        // anything.
        val request = currentRequest?.takeIf { it.getStatus() is ParseRide.Status.NewRequest } ?: return
        DriverLog.onNewRideRejected(request.getId())
        pendingForm = request
        clearRequest()
    }

    /**
     * Removes the request from memory and from both stores, along with the boarding distance and
     * time that belonged to it.
     */
    private fun clearRequest() {
        currentRequest?.removeLocal("currentRequest")
        AppPreferences.getInstance().remove("currentRequest")
        currentRequest = null
        distance = null
        duration = null
    }

    /** Relê a corrida atual; sem resposta do servidor fica a que está em memória. */
    suspend fun updateCurrentRide() {
        val ride = currentRide ?: return
        // Taximeter rides are skipped. A ride in LocalStarted is skipped because reloading would
        // replace that device-only status with the server's.
        if (ride.isTaximeter() || ride.getStatus() is ParseRide.Status.LocalStarted) return
        ParseRide.get(ride.getId())?.let { currentRide = it }
    }

    /**
     * Accepted → ConfirmWaitingClient → WaitingClient → (LocalStarted) Started → (Delivered) →
     * ConfirmPriceLocal → Completed. LocalStarted fica só no aparelho até Started ser salvo.
     */
    suspend fun saveNextStatus(): ParseRide.SaveResult = withContext(Dispatchers.IO) {
        val ride = currentRide ?: return@withContext ParseRide.SaveResult.ERROR
        val next = when (ride.getStatus()) {
            is ParseRide.Status.Accepted -> ParseRide.Status.ConfirmWaitingClient()
            is ParseRide.Status.ConfirmWaitingClient -> ParseRide.Status.WaitingClient()
            is ParseRide.Status.WaitingClient, is ParseRide.Status.LocalStarted -> {
                // LocalStarted is set first. If saving Started fails, the rollback returns to
                // LocalStarted and the next call tries Started again.
                ride.status = ParseRide.Status.LocalStarted()
                ParseRide.Status.Started()
            }
            is ParseRide.Status.Started ->
                if (ride.isDelivery) ParseRide.Status.Delivered() else ParseRide.Status.ConfirmPriceLocal()
            is ParseRide.Status.Delivered -> ParseRide.Status.ConfirmPriceLocal()
            is ParseRide.Status.ConfirmPriceLocal -> ParseRide.Status.Completed()
            else -> return@withContext ParseRide.SaveResult.ERROR
        }
        val previous = ride.getStatus()
        if (next is ParseRide.Status.ConfirmPriceLocal) {
            // The end point is updated only when moving to ConfirmPriceLocal, and only if a
            // location is known; paymentInfo reads it for the offline price.
            LocationService.lastLocation()?.let { ride.endPoint = listOf(it.latitude, it.longitude) }
        }
        ride.status = next
        // On a failed save the ride goes back to its previous status, so it can be advanced again.
        if (ride.save() != ParseRide.SaveResult.SUCCESS) {
            ride.status = previous
            return@withContext ParseRide.SaveResult.ERROR
        }
        val key = if (ride.isTaximeter()) "currentTaximeterRide" else "currentRide"
        persistRide(key, ride.getId(), next.objectId)
        // On completion, paymentValue is added to today's earnings, the final tracking log is sent
        // and the tracking tick is removed.
        if (next is ParseRide.Status.Completed) {
            DriverLog.onRideFinished()
            AppPreferences.getInstance().run { setTodayEarnings(getTodayEarnings() + ride.paymentValue.toFloat()) }
            DriverLog.recordRideStatus(ride.getId(), DriverLog.RideStatus.FINISHED)
            saveTrackingLog(ride.isTaximeter())
            removeLocationTimeout()
        }
        ParseRide.SaveResult.SUCCESS
    }

    fun setFinalValue(value: Double) {
        currentRide?.paymentValue = value
    }

    suspend fun calculatePaymentInfo(stream: InputStream): RideCallback = withContext(Dispatchers.IO) {
        // The tracking log is sent before pricing, and its result is ignored.
        saveTrackingLog(currentRide?.isTaximeter() == true)
        paymentInfo(stream)
    }

    /** Cancelamento pelo motorista com o motivo; guarda a distância e o tempo até o embarque. */
    suspend fun cancelRide(reason: String): ParseRide.SaveResult = withContext(Dispatchers.IO) {
        val ride = currentRide ?: return@withContext ParseRide.SaveResult.ERROR
        val result = try {
            ParseCloud.callFunction<Any>("cancelRide", mapOf("raceID" to ride.getId(), "reason" to reason))
            ParseRide.SaveResult.SUCCESS
        } catch (e: ParseException) {
            // Only ERROR_CODE_RIDE_CANCELED is absorbed. Any other ParseException propagates and
            // skips the logging and boarding steps below.
            if (e.code != ERROR_CODE_RIDE_CANCELED) throw e
            ParseRide.SaveResult.ERROR_RIDE_CANCELED
        }
        DriverLog.recordRideStatus(ride.getId(), DriverLog.RideStatus.CANCELEDBYDRIVER)
        val points = AppRoomDatabase.get().trackDAO().getTrackRouteByRaceId(ride.getId(), "track1")
            .map { LatLng(it.latitude, it.longitude) }
        saveBoardingInfo(points)
        // The ride is not released here; currentRide keeps it after the cancellation.
        result
    }

    fun removeLocationTimeout() = HandlerCallbackRemover()

    internal fun startTracking() {
        // Clears any pending tick through removeLocationTimeout before scheduling a new one.
        removeLocationTimeout()
        scheduleTrackingTick()
    }

    /** Embarque dentro do raio de busca da configuração (km). */
    suspend fun isNearby(point: ParseGeoPoint, origin: ParseGeoPoint?): Boolean {
        origin ?: return false
        val radius = AppConfigHolder.config().radiusDistance ?: 0.0
        // A null origin is never near. A radius of zero or less accepts any origin. Otherwise,
        // with radius 5, an origin 3.2 km away is near and one 6 km away is not.
        return radius <= 0.0 || point.distanceInKilometersTo(origin) <= radius
    }

    /** Texto de endereço em ponto, pela busca do servidor. */
    suspend fun geocode(description: String): LatLng? = withContext(Dispatchers.IO) {
        // A result with fewer than two coordinates gives null; index 0 is the latitude.
        geocodeAddress(description)?.takeIf { it.size >= 2 }?.let { LatLng(it[0], it[1]) }
    }

    /** Destino escolhido no taxímetro: guarda o ponto e a estimativa offline na corrida. */
    suspend fun setDestination(place: Place): ParseRide? = withContext(Dispatchers.IO) {
        val ride = currentRide ?: return@withContext null
        ride.estimatedDestiny = place.point
        // The offline estimate's valor_final is stored as a number; when the estimate is missing,
        // estimatedPriceOffline becomes null.
        ride.estimatedPriceOffline = fareEstimateOffline()?.get("valor_final")?.toString()?.toDouble()
        ride.save()
        Log.d(TAG, "setDestination: ${place.primaryText} price=${ride.estimatedPriceOffline}")
        ride
    }
}
