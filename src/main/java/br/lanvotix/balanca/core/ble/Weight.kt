package br.lanvotix.balanca.core.ble

/**
 * display can be empty, as in non-final broadcast readings.
 */
data class Weight(
    val kg: Double,
    val display: String,
    val unit: WeightUnit,
    val decimals: Int,
)
