package br.lanvotix.mounjarei.data

import br.lanvotix.mounjarei.body.BodyComposition

/**
 * Uma medição. Sempre tem [weightKg]/[impedanceOhm]; a [composition] completa
 * é opcional.
 *
 * [doseMg] é a dose aplicada correspondente à medição (mg) —
 * null = sem registro de dose. [note] é uma observação livre curta.
 *
 * [manual]: medição lançada à mão. [importado]: medição trazida por importação.
 */
data class Measurement(
    val id: Long,
    val timestamp: Long,
    val weightKg: Double,
    val impedanceOhm: Float,
    val composition: BodyComposition?,
    val doseMg: Double? = null,
    val note: String? = null,
    val manual: Boolean = false,
    val importado: Boolean = false,
) {
    /**
     * Weight and impedance are always present, but composition fields exist only when this is
     * true.
     */
    val hasComposition: Boolean get() = composition != null
}
