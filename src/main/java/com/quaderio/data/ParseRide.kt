/*
 * Gives typed access to a ride's Parse columns. Every property reads or writes the wrapped
 * ParseObject directly, so nothing is cached, and changes stay on the object until save or
 * saveRating sends them. Status and RidePaymentMethod map fixed objectIds to classes and back to
 * pointers, and isInProgress decides by class. A ride can also be pinned in the local datastore
 * under a key with saveLocal and read back with getLocal.
 */
package com.quaderio.data

import com.google.android.gms.maps.model.LatLng
import com.parse.ParseGeoPoint
import com.parse.ParseObject
import com.parse.ParseQuery
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.util.Date

/**
 * A ride: wraps a Parse object of class `Corrida`, or `CorridaOffline` for a taximeter ride.
 *
 * Columns (both classes):
 * - `taxista`: Pointer<Taxista>, the driver
 * - `status`: Pointer<StatusCorrida> (rows with the fixed objectIds of [Status]; field `nome`)
 * - `origem`: GeoPoint; `origem_texto`, `origem_numero`, `origem_complemento`, `referencia`: String
 * - `destino`: Array [latitude, longitude]; `destino_texto`, `destino_observacao`: String
 * - `destino_estimado`: Array [latitude, longitude], the destination searched for a taximeter ride
 * - `valor_estimado`: Number, the estimated price (online and offline)
 * - `valor_dinamico`: Number, the dynamic price
 * - `servico`: Pointer<Servico> (field `nome`)
 * - `metodo_pagamento`: Pointer<MetodoPagamento> (fixed objectIds of [RidePaymentMethod]; field `nome`)
 * - `total`: Number, the price paid
 * - `codigo_promocional`: Pointer<CodigoPromocional> (field `messagem_motorista`)
 * - `passageiro`: Pointer<Passageiro> (fields `nome`, `foto` (image URL), `telefone`,
 *   `quantidade_corridas`, `avaliacao`, `empresa`: Pointer<Empresa>)
 * - `detalhes_pedido`: Object (`idOrder`, `clientName`, `phoneNumber`, `description`)
 * - `chat`: Pointer<Chat>
 * - `entrega`: Boolean, a delivery
 * - `ponto_final`: Array [latitude, longitude], where the ride ended
 * - `distancia_embarque`, `duracao_embarque`: Number, the way to the client
 * - `avaliacao_passageiro`: Number and `comentario_taxista`: String, the driver's rating of the client
 *
 * `origem` is the one GeoPoint column a Parse class may have; the other points are arrays.
 * The cloud function `getRace` returns the `Corrida` with its pointers included.
 */
class ParseRide(val parseObject: ParseObject) {

    /**
     * The getter is renamed so the explicit getId() below can exist without a JVM signature clash;
     * status, driver and isTaximeter use the same pattern.
     */
    @get:JvmName("id")
    val id: String get() = parseObject.objectId

    fun getId(): String = parseObject.objectId

    /**
     * Reading builds a Status from the pointer's objectId, so the status row need not be fetched;
     * writing stores a pointer without data. Example: a pointer with id status0005 reads as
     * Started.
     */
    @get:JvmName("status")
    var status: Status
        get() = Status.from(parseObject.getParseObject("status")?.objectId)
        set(value) = parseObject.put("status", value.parseObject)

    fun getStatus(): Status = status

    @get:JvmName("driver")
    var driver: ParseObject?
        get() = parseObject.getParseObject("taxista")
        set(value) {
            // Null removes the column, unlike the other setters here, which ignore null and keep
            // the stored value.
            value?.let { parseObject.put("taxista", it) } ?: parseObject.remove("taxista")
        }

    fun getDriver(): ParseObject? = driver

    val addressOriginPoint: ParseGeoPoint get() = parseObject.getParseGeoPoint("origem")

    /**
     * Missing text columns read as empty strings, so callers need no null check.
     */
    var addressOriginText: String
        get() = parseObject.getString("origem_texto") ?: ""
        set(value) = parseObject.put("origem_texto", value)

    val addressOriginNumber: String get() = parseObject.getString("origem_numero") ?: ""

    val addressOriginComplement: String get() = parseObject.getString("origem_complemento") ?: ""

    val reference: String get() = parseObject.getString("referencia") ?: ""

    val destinationPoint: LatLng? get() = latLng("destino")

    var addressDestinationText: String
        get() = parseObject.getString("destino_texto") ?: ""
        set(value) = parseObject.put("destino_texto", value)

    val additionalDestinationNote: String get() = parseObject.getString("destino_observacao") ?: ""

    /**
     * Stored as a two-element list because the class has only one GeoPoint column; null leaves the
     * stored value unchanged.
     */
    var estimatedDestiny: LatLng?
        get() = latLng("destino_estimado")
        set(value) {
            value?.let { parseObject.put("destino_estimado", listOf(it.latitude, it.longitude)) }
        }

    /**
     * This reads the same column as estimatedPriceOffline, but as text: a stored 12.5 reads here
     * as "12.5" and there as 12.5.
     */
    val estimatedPrice: String? get() = parseObject.getNumber("valor_estimado")?.toString()

    var estimatedPriceOffline: Double?
        get() = parseObject.getNumber("valor_estimado")?.toDouble()
        set(value) {
            value?.let { parseObject.put("valor_estimado", it) }
        }

    val dynamicPrice: Double? get() = parseObject.getNumber("valor_dinamico")?.toDouble()

    val service: ParseObject? get() = parseObject.getParseObject("servico")

    val serviceName: String? get() = service?.getString("nome")

    val paymentMethod: ParseObject? get() = parseObject.getParseObject("metodo_pagamento")

    /**
     * The payment method's name, or "" when its row was not fetched with the ride.
     */
    val paymentMethodText: String
        get() = paymentMethod?.takeIf { it.isDataAvailable("nome") }?.getString("nome") ?: ""

    /**
     * getDouble gives 0.0 when total is missing.
     */
    var paymentValue: Double
        get() = parseObject.getDouble("total")
        set(value) = parseObject.put("total", value)

    val promotionalCode: ParseObject? get() = parseObject.getParseObject("codigo_promocional")

    private val client: ParseObject? get() = parseObject.getParseObject("passageiro")

    val clientName: String get() = client?.getString("nome") ?: ""

    val clientImageUrl: String? get() = client?.getString("foto")

    val clientContactPhone: String? get() = client?.getString("telefone")

    /**
     * Gives 0 when the passenger or the count is missing.
     */
    val clientRideCount: Int get() = client?.getInt("quantidade_corridas") ?: 0

    val clientRating: Double get() = client?.getDouble("avaliacao") ?: 0.0

    val clientCompany: ParseObject? get() = client?.getParseObject("empresa")

    val orderDetails: JSONObject? get() = parseObject.getJSONObject("detalhes_pedido")

    val chat: ParseObject get() = parseObject.getParseObject("chat")

    val isDelivery: Boolean get() = parseObject.getBoolean("entrega")

    @get:JvmName("isTaximeterRide")
    val isTaximeter: Boolean get() = parseObject.className == "CorridaOffline"

    /**
     * The Java-visible twin of isTaximeter, whose getter the JvmName above moves to
     * isTaximeterRide().
     */
    fun isTaximeter(): Boolean = isTaximeter

    /**
     * From acceptance until the client is rated.
     */
    fun isInProgress(): Boolean = when (status) {
        is Status.Accepted, is Status.WaitingClient, is Status.ConfirmWaitingClient, is Status.Started,
        is Status.LocalStarted, is Status.Delivered, is Status.ConfirmPriceLocal, is Status.Completed -> true
        else -> false
    }

    /**
     * [latitude, longitude] where the ride ended.
     */
    var endPoint: List<Double>?
        get() = parseObject.getList<Number>("ponto_final")?.map { it.toDouble() }
        set(value) {
            value?.let { parseObject.put("ponto_final", it) }
        }

    var boardindDistance: Double?
        get() = parseObject.getNumber("distancia_embarque")?.toDouble()
        set(value) {
            value?.let { parseObject.put("distancia_embarque", it) }
        }

    var boardingDuration: Double?
        get() = parseObject.getNumber("duracao_embarque")?.toDouble()
        set(value) {
            value?.let { parseObject.put("duracao_embarque", it) }
        }

    /**
     * Set by the server on the first save; an object that was never saved has none.
     */
    val createdAt: Date get() = parseObject.createdAt

    /**
     * Reads a [latitude, longitude] list and gives null when the column is missing; the list needs
     * at least two entries. Example: [-23.5, -46.6] becomes LatLng(-23.5, -46.6).
     */
    private fun latLng(key: String): LatLng? = parseObject.getList<Number>(key)?.let { LatLng(it[0].toDouble(), it[1].toDouble()) }

    /**
     * Runs a blocking save on the IO dispatcher; any exception becomes ERROR rather than reaching
     * the caller.
     */
    suspend fun save(): SaveResult = withContext(Dispatchers.IO) {
        try {
            parseObject.save()
            SaveResult.SUCCESS
        } catch (e: Exception) {
            e.printStackTrace()
            SaveResult.ERROR
        }
    }

    /**
     * Stores the driver's rating of the client and moves the ride to [Status.Rated]. Throws when
     * the save fails.
     */
    suspend fun saveRating(rating: Float?, comment: String?) = withContext(Dispatchers.IO) {
        rating?.let { parseObject.put("avaliacao_passageiro", it) }
        comment?.let { parseObject.put("comentario_taxista", it) }
        // All three changes go to the server in the single save below.
        status = Status.Rated()
        parseObject.save()
    }

    /**
     * Pins this ride under [key] in place of the copy pinned there before.
     */
    fun saveLocal(key: String) {
        // continueWithTask starts the pin only after the unpin has finished, whether or not the
        // unpin failed, so the unpin cannot remove the new pin. Both run in the background and
        // this method returns at once.
        ParseObject.unpinAllInBackground(key).continueWithTask { parseObject.pinInBackground(key) }
    }

    /**
     * Drops the copy pinned under [key].
     */
    fun removeLocal(key: String) {
        parseObject.unpinInBackground(key)
    }

    /**
     * A ride status: a row of `StatusCorrida` with a fixed objectId.
     */
    open class Status(val objectId: String) {
        /**
         * A pointer without data, built anew on each read; it carries only the class name and
         * objectId.
         */
        val parseObject: ParseObject get() = ParseObject.createWithoutData("StatusCorrida", objectId)

        class NewRequest : Status("status0001")
        class Accepted : Status("status0002")
        class WaitingClient : Status("status0003")
        class ConfirmWaitingClient : Status("status0004")
        class Started : Status("status0005")
        class LocalStarted : Status("status0006")
        class Delivered : Status("status0007")
        class ConfirmPriceLocal : Status("status0008")
        class Completed : Status("status0009")
        class Rated : Status("status0010")
        class CanceledByClient : Status("status0011")
        class CanceledByDriver : Status("status0012")

        /**
         * from builds fresh instances on every call, and Status keeps reference equality, so two
         * statuses with the same id are never ==. Compare them with is, as isInProgress does, or
         * by objectId.
         */
        companion object {
            /**
             * The status with that objectId; an unknown id gives a plain [Status] that matches none.
             */
            fun from(objectId: String?): Status = listOf(
                NewRequest(), Accepted(), WaitingClient(), ConfirmWaitingClient(), Started(), LocalStarted(),
                Delivered(), ConfirmPriceLocal(), Completed(), Rated(), CanceledByClient(), CanceledByDriver()
            ).firstOrNull { it.objectId == objectId } ?: Status(objectId ?: "")
        }
    }

    /**
     * A payment method: a row of `MetodoPagamento` with a fixed objectId.
     */
    open class RidePaymentMethod(val objectId: String) {
        /**
         * Built anew on each read, like Status.parseObject, ready to put into metodo_pagamento.
         */
        val parseObject: ParseObject get() = ParseObject.createWithoutData("MetodoPagamento", objectId)

        class Money : RidePaymentMethod("pagto00001")
        class CreditMachine : RidePaymentMethod("pagto00002")
        class DebitMachine : RidePaymentMethod("pagto00003")
        class Voucher : RidePaymentMethod("pagto00004")
        class PayInApp : RidePaymentMethod("pagto00005")
    }

    enum class SaveResult {
        SUCCESS,
        ERROR,
        ERROR_RIDE_CANCELED,
        ERROR_DRIVER_NO_CREDITS
    }

    companion object {
        /**
         * Wraps without copying, so the ride and the caller share the same ParseObject.
         */
        fun get(parseObject: ParseObject): ParseRide = ParseRide(parseObject)

        /**
         * The ride pinned under [key] (Parse local datastore), or null.
         */
        fun getLocal(key: String): ParseRide? = listOf("Corrida", "CorridaOffline").firstNotNullOfOrNull {
            // A blocking local datastore query, tried for Corrida first; the first class with a
            // row pinned under key wins, and if neither has one the result is null.
            ParseQuery.getQuery<ParseObject>(it).fromPin(key).find().firstOrNull()
        }?.let { ParseRide(it) }
    }
}
