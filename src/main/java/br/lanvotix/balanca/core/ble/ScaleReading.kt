package br.lanvotix.balanca.core.ble

/**
 * When isFinal is false or needsKey is true, weight and impedance are zero.
 */
data class ScaleReading(
    val variant: OkokVariant,
    val mac: String,
    val weight: Weight,
    val impedanceOhm: Float,
    val measureSeqNo: Int,
    val productId: Long,
    val property: ScaleProperty,
    val hasImpedance: Boolean,
    val isFinal: Boolean,
    val encrypted: Boolean,   // true quando o frame BROADCAST_V2 veio criptografado
    val needsKey: Boolean = false,    // true quando a balança precisa de encryption key para decriptar
)
