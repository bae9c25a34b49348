package br.lanvotix.mounjarei.body

/**
 * Dados da pessoa que viram entrada do cálculo de bioimpedância.
 * [heightCm] guarda como número inteiro em centímetros.
 */
data class Person(
    val sex: Sex,
    val ageYears: Int,
    val heightCm: Int,
)
