package br.lanvotix.mounjarei.ui

/** Faixa horizontal: posição y, intervalo de/ate e altura. */
internal data class Faixa(val y: Float, val de: Float, val ate: Float, val altura: Float)
