/*
 * Lists two sides, each with a Portuguese display label in rotulo.
 */
package br.lanvotix.mounjarei.data

enum class LadoAplicacao(val rotulo: String) {
    ESQUERDO("Esquerdo"),
    DIREITO("Direito"),
}
