/*
 * Lists three body sites, each with a Portuguese display label in rotulo.
 */
package br.lanvotix.mounjarei.data

enum class LocalAplicacao(val rotulo: String) {
    ABDOMEN("Abdômen"),
    COXA("Coxa"),
    BRACO("Braço"),
}
