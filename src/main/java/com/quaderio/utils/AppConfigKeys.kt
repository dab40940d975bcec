/*
 * Constant column names that the config reader looks up. The strings must match the server columns
 * exactly, so a constant can be renamed freely but its value cannot be changed alone.
 */
package com.quaderio.utils

/**
 * Column names of the `Config` row (and of its `jsonConfig` object) that data.AppConfig reads.
 */
object AppConfigKeys {
    const val TELEFONE_CONTATO = "telefoneContato"
    /**
     * A different column from DOCUMENTS; the two keys read separate values.
     */
    const val DOCUMENTOS_MOTORISTA = "documentosMotorista"
    const val OPCAO_EDITAR_PRECO = "opcaoEditarPreco"
    const val EXIBIR_PRECO_ANTES = "exibirPrecoAntes"
    const val EXIBIR_DESTINO_ANTES = "exibirDestinoAntes"
    const val ESCONDER_METODO_PAGAMENTO = "esconderMetodoPagamento"
    const val ESCONDER_CANCELAR_CORRIDA = "esconderCancelarCorrida"
    const val ESCONDER_CHAT = "esconderChat"
    const val MENSAGEM_REGISTRO_CONDUTOR = "mensagemRegistroCondutor"
    const val MATRIX_MODE = "matrixMode"
    /**
     * Names the nested JSON object itself, not a value inside it.
     */
    const val JSON_CONFIG = "jsonConfig"
    const val BANNER_RANDOMICO = "bannerRandomico"
    const val ESCONDER_CADASTRO_APP = "esconderCadastroApp"
    const val ESCONDER_TARIFAS = "esconderTarifas"
    const val ESCONDER_NUMERO_PASSAGEIRO = "esconderNumeroPassageiro"
    /**
     * Its constant name and its string differ in language, so search by the string when tracing
     * where the value is stored.
     */
    const val TAXIMETER_AVAILABLE = "taximetroDisponivel"
    const val DOCUMENTS = "documents"
    const val LINK_TERMOS_CONDUTOR = "linkTermosCondutor"
    const val EXIBIR_CANCELAR_NOVA_CORRIDA = "exibirCancelarNovaCorrida"
    const val BLOQUEAR_EDICAO_DADOS_VEICULO = "bloquearEdicaoDadosVeiculo"
    const val TIME_ACCEPT = "timeAccept"
    const val UPDATE_INTERVALO_OCIOSO = "updateIntervaloOcioso"
    const val UPDATE_INTERVALO_PADRAO = "updateIntervaloPadrao"
    const val UPDATE_INTERVALO_TEMPO_REAL = "updateIntervaloTempoReal"
}
