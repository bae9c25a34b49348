package br.lanvotix.mounjarei.data

/**
 * Uma aplicação: o registro do momento em que a pessoa se aplicou a medicação,
 * com os dados anexos (dose, marca, lote, local…).
 */
data class Aplicacao(
    val id: Long,               // chave usada para atualizar e excluir
    val timestamp: Long,        // quando a aplicação foi realizada
    val doseMg: Double,
    val marca: String? = null,
    val lote: String? = null,
    val validade: Long? = null, // quando informada
    val local: LocalAplicacao? = null,
    val lado: LadoAplicacao? = null,
    val nota: String? = null,
)
