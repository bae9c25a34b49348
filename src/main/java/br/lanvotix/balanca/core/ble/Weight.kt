/*
 * Turns the two weight bytes of a frame into a Weight. The raw value is scaled by the decimal
 * count, rounded half-up, rendered in the scale's unit and converted to kilograms.
 */
package br.lanvotix.balanca.core.ble

import java.math.BigDecimal
import java.math.RoundingMode

data class Weight(
    val kg: Double,
    val display: String,
    val unit: WeightUnit,
    val decimals: Int,
)

/**
 * Converte os bytes hi/lo do frame de peso no valor em kg (arredondado em
 * [decimals] casas) e no texto na [WeightUnit] da balança.
 */
fun parseWeight(hi: Byte, lo: Byte, unit: WeightUnit, decimals: Int): Weight {
    val h = hi.toInt() and 0xFF
    val l = lo.toInt() and 0xFF
    val divisor = when (decimals) { 0 -> 1f; 2 -> 100f; else -> 10f }
    val unitValue = BigDecimal(((h shl 8) or l).toDouble() / divisor)
        .setScale(decimals, RoundingMode.HALF_UP).toFloat()
    val text = when {
        // Stone text is whole stones, then tenths of a pound, so h=10, l=50 shows "10:5.0".
        unit == WeightUnit.ST -> "$h:${l / 10f}"
        decimals == 0 -> unitValue.toInt().toString()
        else -> BigDecimal(unitValue.toDouble())
            .setScale(decimals, RoundingMode.HALF_UP).toFloat().toString()
    }
    val converted = when (unit) {
        WeightUnit.KG  -> unitValue
        WeightUnit.JIN -> unitValue * 0.5f
        WeightUnit.LB  -> unitValue * LB_TO_KG
        WeightUnit.ST  -> (h * 14 + l / 10f) * LB_TO_KG
    }
    /**
     * Kilograms are rounded to the same decimals, so 50.0 lb becomes 22.7 kg.
     */
    val kg = BigDecimal(converted.toDouble())
        .setScale(decimals, RoundingMode.HALF_UP).toDouble()
    return Weight(kg, text, unit, decimals)
}

private const val LB_TO_KG = 0.4535924f
