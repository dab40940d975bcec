/*
 * Helpers that work on RideManager's current ride. They build the fare configuration as JSON,
 * measure distance and time from Room track points, and persist or release the ride. They also
 * expose the tracking handler and tick, and compute the offline price with a Rhino script. Each
 * reads RideManager's state at call time, so it acts on whatever ride is current then.
 */
package com.quaderio.core

import android.os.Handler
import com.google.android.gms.maps.model.LatLng
import com.parse.ParseGeoPoint
import com.parse.ParseObject
import com.quaderio.data.ParseRide
import com.quaderio.data.db.AppRoomDatabase
import com.quaderio.data.db.models.Track
import org.json.JSONObject
import org.mozilla.javascript.Function
import java.io.InputStream

// Helpers of RideManager used by the top-level pieces of core/ (paymentInfo, saveBoardingInfo,
// HandlerCallbackRemover ...).

/** Velocidade média (m/s) para estimar tempo a partir de distância. */
internal const val AVERAGE_SPEED = 30 / 3.6

internal fun currentRide(): ParseRide? = RideManager.currentRide

/**
 * Tarifas do serviço da corrida (Servico: bandeirada, valor_km, valor_minuto, valor_minimo), vindas
 * com a corrida de getRace, para o cálculo offline.
 */
internal class RideFareConfig(private val service: ParseObject?) {
    fun summary(): String = JSONObject().apply {
        for (key in listOf("bandeirada", "valor_km", "valor_minuto", "valor_minimo")) {
            // A fare is 0.0 when the service is null or not fetched. An unfetched service
            // therefore yields all four keys set to 0.0.
            put(key, service?.takeIf { it.isDataAvailable }?.getNumber(key)?.toDouble() ?: 0.0)
        }
    }.toString()
}

internal fun config(): RideFareConfig = RideFareConfig(currentRide()?.service)

/**
 * Great-circle distance from ParseGeoPoint in kilometers, converted to meters.
 */
private fun meters(from: LatLng, to: LatLng): Double =
    ParseGeoPoint(from.latitude, from.longitude).distanceInKilometersTo(ParseGeoPoint(to.latitude, to.longitude)) * 1000

/** Distância percorrida (m) na corrida, pelos pontos "track2" guardados. */
internal fun distance(): Double = boardingDistance(
    AppRoomDatabase.get().trackDAO().getTrackRouteByRaceId(currentRide()?.getId(), "track2")
        .map { LatLng(it.latitude, it.longitude) }
)

/** Tempo (s) entre o primeiro e o último ponto. */
internal fun duration(points: List<Track>): Double =
    if (points.size < 2) 0.0 else (points.last().date - points.first().date) / 1000.0

/** Tempo (s) estimado para o percurso à velocidade média. */
@JvmName("durationOfPath")
internal fun duration(points: List<LatLng>): Double = boardingDistance(points) / AVERAGE_SPEED

/** Soma (m) dos trechos do percurso. */
internal fun boardingDistance(points: List<LatLng>): Double =
    points.zipWithNext { a, b -> meters(a, b) }.sum()

/** Guarda a corrida sob a chave: id e status nas preferências e a cópia local (getLocal). */
internal fun persistRideInfo(key: String, rideId: String?, statusId: String?) {
    AppPreferences.getInstance().saveRide(key, rideId, statusId)
    // The local copy is saved only for a ride already held as the current ride or request. An
    // unknown id updates only the preferences.
    listOfNotNull(RideManager.currentRide, RideManager.currentRequest)
        .firstOrNull { it.getId() == rideId }?.saveLocal(key)
}

/** Solta a corrida atual; uma segunda corrida aceita passa a ser a atual. */
internal suspend fun resetCurrentRide() {
    // The stored copy is cleared under the key that matches the ride's kind before the ride is
    // dropped from memory.
    RideManager.currentRide?.let { ride ->
        val key = if (ride.isTaximeter()) "currentTaximeterRide" else "currentRide"
        AppPreferences.getInstance().remove(key)
        ride.removeLocal(key)
    }
    RideManager.currentRide = null
    // Tracking stops here and restarts only if a scheduled ride is promoted below.
    RideManager.removeLocationTimeout()
    // An accepted currentRequest is a scheduled second ride. It moves from the currentRequest key
    // to currentRide and tracking starts for it. A request still in NewRequest stays pending.
    RideManager.currentRequest?.takeIf { it.getStatus() is ParseRide.Status.Accepted }?.let { scheduled ->
        AppPreferences.getInstance().remove("currentRequest")
        scheduled.removeLocal("currentRequest")
        RideManager.currentRequest = null
        RideManager.currentRide = scheduled
        persistRideInfo("currentRide", scheduled.getId(), scheduled.getStatus().objectId)
        RideManager.startTracking()
    }
}

internal fun finishCancellation(): Boolean {
    DriverLog.onRideCanceled()
    return true
}

internal fun handler(): Handler? = RideManager.trackingHandler

internal fun removeRunnable(): Runnable = RideManager.trackingTick

/**
 * The script text is cached for the life of the process after the first read, so later streams are
 * never read.
 */
private var offlineScript: String? = null

/**
 * Preço pelo script res/raw/offline_calculation (Rhino): devolve valor_final, preco_corrida,
 * desconto_promocao, taxa e tempo como texto. Distância em metros, tempo em segundos.
 */
internal fun calculateOffline(
    endPoint: LatLng,
    destination: LatLng?,
    distance: Double,
    duration: Double,
    stream: InputStream,
    estimatedPrice: String?,
    summary: String
): HashMap<String?, String?> {
    // The raw stream can be read once; the text is kept for the next calculation.
    val source = offlineScript ?: stream.bufferedReader().readText().also { offlineScript = it }
    val cx = org.mozilla.javascript.Context.enter()
    try {
        // Level -1 makes Rhino interpret the script instead of generating JVM bytecode, which
        // Android cannot load.
        cx.optimizationLevel = -1
        val scope = cx.initStandardObjects()
        cx.evaluateString(scope, source, "offline_calculation", 1, null)
        // The script must define a global calcularPreco; if it is missing, the cast throws.
        val calculate = scope.get("calcularPreco", scope) as Function
        val result = calculate.call(
            cx, scope, scope, arrayOf(
                distance, duration, summary, estimatedPrice ?: "",
                endPoint.latitude, endPoint.longitude, destination?.latitude, destination?.longitude
            )
        )
        // The result is converted to text and parsed as JSON. Every value is read back as a
        // string, so numbers arrive in text form.
        val json = JSONObject(org.mozilla.javascript.Context.toString(result))
        val values = HashMap<String?, String?>()
        json.keys().forEach { values[it] = json.getString(it) }
        return values
    } finally {
        // Exits the Rhino context entered above, even when evaluation throws.
        org.mozilla.javascript.Context.exit()
    }
}
