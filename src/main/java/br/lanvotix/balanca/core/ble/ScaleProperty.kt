package br.lanvotix.balanca.core.ble

/** Descrição de bitfield da propriedade de 8 bits usada nos frames okok. */
@JvmInline
value class ScaleProperty(val raw: Int) {
    /**
     * Unit is bits 3 and 4; two bits cover every case, so the else is never taken.
     */
    val unit: WeightUnit get() = when ((raw shr 3) and 0x3) {
        0 -> WeightUnit.KG
        1 -> WeightUnit.JIN
        2 -> WeightUnit.LB
        3 -> WeightUnit.ST
        else -> WeightUnit.KG
    }

    /**
     * Decimals use bits 1 and 2; the value 3 falls back to 1.
     */
    val decimals: Int get() = when ((raw shr 1) and 0x3) {
        0 -> 1; 1 -> 0; 2 -> 2; else -> 1
    }

    /**
     * The cloud table swaps the results for 0 and 2 compared with decimals.
     */
    val cloudDecimals: Int get() = when ((raw shr 1) and 0x3) {
        0 -> 2; 1 -> 0; 2 -> 1; else -> 2
    }

    // Layout cloud V4: decimais em bits 5–6 (diferente do broadcast bits 1–2)
    val cloudV4Decimals: Int get() = when ((raw shr 5) and 0x3) {
        0 -> 2; 1 -> 0; 2 -> 1; else -> 2
    }

    /**
     * Bit 5 is also the low bit of cloudV4Decimals.
     */
    val hasImpedance: Boolean get() = ((raw shr 5) and 0x1) == 1
    val isFinal: Boolean get() = (raw and 0x1) == 1
}
