/*
 * Models an import's outcome as either counts with an optional time range, or a failure reason.
 */
package br.lanvotix.mounjarei.data

/** O que a importação conseguiu fazer. */
sealed interface ResultadoImportacao {

    data class Pronto(
        val importadas: Int,
        val repetidas: Int,
        val de: Long?,
        val ate: Long?,
    ) : ResultadoImportacao

    data class Falhou(val motivo: String) : ResultadoImportacao
}
