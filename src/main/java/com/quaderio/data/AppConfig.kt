/*
 * Builds a settings snapshot from one ParseObject: the constructor calls load once, which copies
 * top-level columns into properties and then lets an embedded JSON object override several of
 * them. Properties start with hard-coded defaults, and keys read behind a presence or null check
 * keep those defaults when the server leaves them out. The nested realTime and jsonConfig objects
 * are each parsed inside their own try/catch. The documents list inside jsonConfig is deserialized
 * into Documents instances with Gson, and isMapBoxEnabled is computed from matrixMode on each
 * access.
 */
package com.quaderio.data

import com.google.gson.Gson
import com.quaderio.utils.AppConfigKeys
import com.parse.ParseObject
import org.json.JSONArray
import org.json.JSONException

@Deprecated("Rewrite this")
class AppConfig(config: ParseObject) {

    /**
     * Acceptance time default that load can only raise, because the server value passes through
     * coerceAtLeast against it. For example, 8000 from the server leaves 12000, while 15000
     * replaces it.
     */
    var timeAccept = 12000
        private set
    /**
     * Default intervals for the idle, standard and real-time modes. Load replaces each one only
     * when its config key yields a number; otherwise the literal here stays.
     */
    var updateIntervaloOcioso = 420_000L
        private set
    var updateIntervaloPadrao = 180_000L
        private set
    var updateIntervaloTempoReal = 12_000L
        private set
    /**
     * Starts as an empty string, so isMapBoxEnabled stays false until load reads a matrix mode
     * key. Load may also store null here, which compares unequal too.
     */
    var matrixMode: String? = ""
        private set
    var linkTermosCondutor: String? = null
        private set
    var mensagemRegistroCondutor: String? = null
        private set
    var telefoneContato: String? = null
        private set
    /**
     * Raw array copied straight from the top-level column. It is kept separate from documents,
     * which is parsed from jsonConfig into typed objects.
     */
    var documentosMotorista: JSONArray? = null
        private set
    var documents: Array<Documents>? = null
        private set
    var corridaLongaDistancia: Double? = null
        private set
    var isBannerRandomico: Boolean = false
        private set
    var isExibirPrecoAntes: Boolean = false
        private set
    var isExibirDestinoAntes: Boolean = false
        private set
    var isEsconderMetodoPagamento: Boolean = false
        private set
    var isEsconderTarifas: Boolean = false
        private set
    var isEsconderCancelarCorrida: Boolean = false
        private set
    var isEsconderCadastroApp: Boolean = false
        private set
    var isTaximeterAvailable: Boolean = false
        private set
    var isOpcaoEditarPreco: Boolean = false
        private set
    /**
     * The only display flag here that defaults to true. It turns false only when jsonConfig holds
     * the key with a false value.
     */
    var isExibirCancelarNovaCorrida: Boolean = true
        private set
    var isEsconderNumeroPassageiro: Boolean = false
        private set
    var isBloquearEdicaoDadosVeiculo: Boolean = false
        private set
    var isEsconderChat: Boolean = false
        private set
    /**
     * Unlike most properties, this has a public setter and load never assigns it, so its value can
     * only come from code outside this class after construction. The same holds for splitGeneral
     * and payinAppPlayer.
     */
    var isPayInAppEnabled: Boolean = false
    /**
     * Recomputed on every read. The comparison is case-sensitive, so a mode of "MapBox" gives
     * false.
     */
    val isMapBoxEnabled: Boolean
        get() = matrixMode == "mapbox"
    var hideHeatMap: Boolean = false
        private set
    var splitGeneral: Boolean = false
    var driverSearchAddress: Boolean = false
        private set
    var radiusDistance: Double? = null
        private set
    var taximeterUserInformation: Boolean = false
        private set
    var requestGender: Boolean = false
        private set
    var payinAppPlayer: String? = null
    var creditsService: Boolean = false
    var forceBankRegistration: Boolean = false
        private set
    var simpleRideButton: Boolean = false
        private set
    var forceOfflineRideDestiny: Boolean = false
        private set
    /**
     * Defaults to true, so a config without a realTime object, or a realTime object without an
     * active key, leaves real-time on.
     */
    var realTimeIsEnable: Boolean = true
        private set
    var urlRealTimeAlternative: String? = null
        private set
    var showPromotionalCodeOnRequest: Boolean = false
        private set

    /**
     * All values are filled in synchronously during construction, and load is private, so an
     * existing instance cannot be reloaded.
     */
    init {
        load(config)
    }

    /**
     * Reads in a fixed order: plain top-level columns, then the realTime object, the registration
     * message and matrix mode, then jsonConfig, and finally the numeric timings. Because
     * jsonConfig is read after the top-level columns, its values win for keys present in both,
     * such as price editing, price and destination display, payment method hiding, ride cancel
     * hiding and the driver registration message.
     */
    private fun load(config: ParseObject) {
        telefoneContato = config.getString(AppConfigKeys.TELEFONE_CONTATO)
        documentosMotorista = config.getJSONArray(AppConfigKeys.DOCUMENTOS_MOTORISTA)
        isOpcaoEditarPreco = config.getBoolean(AppConfigKeys.OPCAO_EDITAR_PRECO)
        isExibirPrecoAntes = config.getBoolean(AppConfigKeys.EXIBIR_PRECO_ANTES)
        isExibirDestinoAntes = config.getBoolean(AppConfigKeys.EXIBIR_DESTINO_ANTES)
        isEsconderMetodoPagamento = config.getBoolean(AppConfigKeys.ESCONDER_METODO_PAGAMENTO)
        isEsconderCancelarCorrida = config.getBoolean(AppConfigKeys.ESCONDER_CANCELAR_CORRIDA)
        isEsconderChat = config.getBoolean(AppConfigKeys.ESCONDER_CHAT)
        // These keys are read without a presence check, so whatever the ParseObject getter returns
        // for a missing key becomes the property value.
        creditsService = config.getBoolean("creditsService")
        corridaLongaDistancia = config.getDouble("corridaLongaDistancia")

        driverSearchAddress = config.getBoolean("driverSearchAddress")
        radiusDistance = config.getDouble("raio_busca")

        forceOfflineRideDestiny = config.getBoolean("forceOfflineRideDestiny")

        // The url is read only while realTimeIsEnable is still true after the active check, so
        // active set to false leaves urlRealTimeAlternative null. Any exception inside is printed
        // and swallowed, and values assigned before it stay.
        if (config.containsKey("realTime")) {
            try {
                val realTime = config.getJSONObject("realTime")
                if (realTime != null) {
                    if (realTime.has("active")) {
                        realTimeIsEnable = realTime.getBoolean("active")
                    }

                    if (realTimeIsEnable) {
                        if (realTime.has("url")) {
                            urlRealTimeAlternative = realTime.getString("url")
                        }
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        // Assigned only when the column yields a non-null string; a jsonConfig entry for the same
        // key overwrites it below.
        if (config.getString(AppConfigKeys.MENSAGEM_REGISTRO_CONDUTOR) != null) {
            mensagemRegistroCondutor = config.getString(AppConfigKeys.MENSAGEM_REGISTRO_CONDUTOR)
        }

        // Replaced only when the key exists. The stored string may still be null, which keeps
        // isMapBoxEnabled false.
        if (config.has(AppConfigKeys.MATRIX_MODE)) {
            matrixMode = config.getString(AppConfigKeys.MATRIX_MODE)
        }

        // If this lookup yields null, the whole block is skipped and every flag it sets keeps its
        // default. A JSONException on any key aborts the rest of the block, so keys checked after
        // it keep their defaults while those set before it stay.
        val jsonConfig = config.getJSONObject(AppConfigKeys.JSON_CONFIG)
        if (jsonConfig != null) {
            try {
                if (jsonConfig.has(AppConfigKeys.BANNER_RANDOMICO)) {
                    this.isBannerRandomico = jsonConfig.getBoolean(AppConfigKeys.BANNER_RANDOMICO)
                }
                if (jsonConfig.has(AppConfigKeys.ESCONDER_CADASTRO_APP)) {
                    this.isEsconderCadastroApp = jsonConfig.getBoolean(AppConfigKeys.ESCONDER_CADASTRO_APP)
                }
                if (jsonConfig.has(AppConfigKeys.OPCAO_EDITAR_PRECO)) {
                    this.isOpcaoEditarPreco = jsonConfig.getBoolean(AppConfigKeys.OPCAO_EDITAR_PRECO)
                }
                if (jsonConfig.has(AppConfigKeys.EXIBIR_PRECO_ANTES)) {
                    this.isExibirPrecoAntes = jsonConfig.getBoolean(AppConfigKeys.EXIBIR_PRECO_ANTES)
                }
                if (jsonConfig.has(AppConfigKeys.EXIBIR_DESTINO_ANTES)) {
                    this.isExibirDestinoAntes = jsonConfig.getBoolean(AppConfigKeys.EXIBIR_DESTINO_ANTES)
                }
                if (jsonConfig.has(AppConfigKeys.ESCONDER_METODO_PAGAMENTO)) {
                    this.isEsconderMetodoPagamento = jsonConfig.getBoolean(AppConfigKeys.ESCONDER_METODO_PAGAMENTO)
                }
                if (jsonConfig.has(AppConfigKeys.ESCONDER_TARIFAS)) {
                    this.isEsconderTarifas = jsonConfig.getBoolean(AppConfigKeys.ESCONDER_TARIFAS)
                }
                if (jsonConfig.has(AppConfigKeys.ESCONDER_CANCELAR_CORRIDA)) {
                    this.isEsconderCancelarCorrida = jsonConfig.getBoolean(AppConfigKeys.ESCONDER_CANCELAR_CORRIDA)
                }
                if (jsonConfig.has(AppConfigKeys.ESCONDER_NUMERO_PASSAGEIRO)) {
                    this.isEsconderNumeroPassageiro = jsonConfig.getBoolean(AppConfigKeys.ESCONDER_NUMERO_PASSAGEIRO)
                }
                if (jsonConfig.has(AppConfigKeys.TAXIMETER_AVAILABLE)) {
                    this.isTaximeterAvailable = jsonConfig.getBoolean(AppConfigKeys.TAXIMETER_AVAILABLE)
                }
                if (jsonConfig.has(AppConfigKeys.DOCUMENTS)) {
                    // Gson parses the string value as a JSON array and builds one Documents per
                    // element, matching key and title by field name.
                    this.documents = Gson().fromJson(jsonConfig.getString(AppConfigKeys.DOCUMENTS), Array<Documents>::class.java)
                }
                if (jsonConfig.has(AppConfigKeys.MENSAGEM_REGISTRO_CONDUTOR)) {
                    this.mensagemRegistroCondutor = jsonConfig.getString(AppConfigKeys.MENSAGEM_REGISTRO_CONDUTOR)
                }
                if (jsonConfig.has(AppConfigKeys.LINK_TERMOS_CONDUTOR)) {
                    this.linkTermosCondutor = jsonConfig.getString(AppConfigKeys.LINK_TERMOS_CONDUTOR)
                }
                if (jsonConfig.has(AppConfigKeys.EXIBIR_CANCELAR_NOVA_CORRIDA)) {
                    this.isExibirCancelarNovaCorrida = jsonConfig.getBoolean(AppConfigKeys.EXIBIR_CANCELAR_NOVA_CORRIDA)
                }
                if (jsonConfig.has(AppConfigKeys.BLOQUEAR_EDICAO_DADOS_VEICULO)) {
                    this.isBloquearEdicaoDadosVeiculo = jsonConfig.getBoolean(AppConfigKeys.BLOQUEAR_EDICAO_DADOS_VEICULO)
                }
                if (jsonConfig.has("hideHeatMap")) {
                    this.hideHeatMap = jsonConfig.getBoolean("hideHeatMap")
                }
                if (jsonConfig.has("forceBankRegistration")) {
                    this.forceBankRegistration = jsonConfig.getBoolean("forceBankRegistration")
                }
                if (jsonConfig.has("simpleRideButton")) {
                    this.simpleRideButton = jsonConfig.getBoolean("simpleRideButton")
                }
                if (jsonConfig.has("solicitar_genero")) {
                    this.requestGender = jsonConfig.getBoolean("solicitar_genero")
                }
                if (jsonConfig.has("showPromotionalCodeOnRequest")) {
                    this.showPromotionalCodeOnRequest = jsonConfig.getBoolean("showPromotionalCodeOnRequest")
                }
                if (jsonConfig.has("taximeterUserInformation")) {
                    this.taximeterUserInformation = jsonConfig.getBoolean("taximeterUserInformation")
                }
            } catch (e: JSONException) {
                e.printStackTrace()
            }

        }

        // The getNumber check comes first so that each numeric read runs only when the key yields
        // a number; otherwise the default from the property declaration stays. The same guard is
        // repeated for each interval below.
        if (config.getNumber(AppConfigKeys.TIME_ACCEPT) != null) {
            this.timeAccept = config.getInt(AppConfigKeys.TIME_ACCEPT).coerceAtLeast(this.timeAccept)
        }
        if (config.getNumber(AppConfigKeys.UPDATE_INTERVALO_OCIOSO) != null) {
            this.updateIntervaloOcioso = config.getLong(AppConfigKeys.UPDATE_INTERVALO_OCIOSO)
        }
        if (config.getNumber(AppConfigKeys.UPDATE_INTERVALO_PADRAO) != null) {
            this.updateIntervaloPadrao = config.getLong(AppConfigKeys.UPDATE_INTERVALO_PADRAO)
        }
        if (config.getNumber(AppConfigKeys.UPDATE_INTERVALO_TEMPO_REAL) != null) {
            this.updateIntervaloTempoReal = config.getLong(AppConfigKeys.UPDATE_INTERVALO_TEMPO_REAL)
        }
    }


    /**
     * Covers only part of the state. It leaves out documents, the real-time settings, heat map,
     * bank registration and the other flags added after esconderChat.
     */
    override fun toString(): String {
        return "AppConfig{" +
                "timeAccept=" + timeAccept +
                ", updateIntervaloOcioso=" + updateIntervaloOcioso +
                ", updateIntervaloPadrao=" + updateIntervaloPadrao +
                ", updateIntervaloTempoReal=" + updateIntervaloTempoReal +
                ", bannerRandomico=" + isBannerRandomico +
                ", esconderCancelarCorrida=" + isEsconderCancelarCorrida +
                ", exibirPrecoAntes=" + isExibirPrecoAntes +
                ", esconderTarifas=" + isEsconderTarifas +
                ", exibirDestinoAntes=" + isExibirDestinoAntes +
                ", esconderMetodoPagamento=" + isEsconderMetodoPagamento +
                ", esconderCadastroApp=" + isEsconderCadastroApp +
                ", taximetroDisponivel=" + isTaximeterAvailable +
                ", opcaoEditarPreco=" + isOpcaoEditarPreco +
                ", exibirCancelarNovaCorrida=" + isExibirCancelarNovaCorrida +
                ", esconderNumeroPassageiro=" + isEsconderNumeroPassageiro +
                ", bloquearEdicaoDadosVeiculo=" + isBloquearEdicaoDadosVeiculo +
                ", esconderChat=" + isEsconderChat +
                ", linkTermosCondutor='" + linkTermosCondutor + '\''.toString() +
                ", mensagemRegistroCondutor='" + mensagemRegistroCondutor + '\''.toString() +
                ", telefoneContato='" + telefoneContato + '\''.toString() +
                ", matrixMode='" + matrixMode + '\''.toString() +
                ", documentosMotorista=" + documentosMotorista +
                '}'.toString()
    }

    /**
     * Element type for the documents array, filled in by Gson. Key and title are lateinit, so
     * reading either before Gson has set it throws.
     */
    inner class Documents {
        lateinit var key: String
        lateinit var title: String
    }
}
