package br.lanvotix.mounjarei.data

// Uma medição corporal num momento. Campos opcionais: cada medida
// pode faltar. Guarda-se o número cru e a RCQ é calculada na hora.

data class Medida(
    val id: Long,
    val timestamp: Long,
    val cinturaCm: Double? = null,
    val quadrilCm: Double? = null,
    val peitoralCm: Double? = null,
    val bracoCm: Double? = null,
    val coxaCm: Double? = null,
) {
    // Verdadeiro quando nenhum tipo de medida foi preenchido.
    val vazia: Boolean
        get() = TipoMedida.entries.all { it.de(this) == null }

    // Razão cintura/quadril: null quando falta número ou o quadril
    // não é positivo.
    val relacaoCinturaQuadril: Double?
        get() {
            val c = cinturaCm ?: return null
            val q = quadrilCm ?: return null
            // A zero hip would divide into Infinity or NaN, and a negative one gives a meaningless
            // ratio.
            if (q <= 0.0) return null
            // Example: waist 80 cm over hip 100 cm gives 0.8.
            return c / q
        }
}
