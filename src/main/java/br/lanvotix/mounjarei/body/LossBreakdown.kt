package br.lanvotix.mounjarei.body

/**
 * Como uma perda de peso se divide entre gordura e massa magra.
 * Os deltas são em kg, positivos quando houve perda.
 *
 * [fatShareOfLoss] diz quantos % da perda foi de gordura (limitado a 0–100).
 * Só faz sentido perdendo peso; sem perda, é null.
 */
data class LossBreakdown(
    val weightLostKg: Double,
    val fatLostKg: Double,
    val leanLostKg: Double,
) {
    /**
     * Fat lost can exceed the total loss or go negative, hence the clamp. For example, 4 kg lost
     * with 3 kg of fat gives 75%.
     */
    val fatShareOfLoss: Double?
        get() = if (weightLostKg > 0) (fatLostKg / weightLostKg * 100).coerceIn(0.0, 100.0) else null

    companion object {
        /**
         * Pass the earlier reading first, because a gain gives negative deltas.
         */
        fun between(before: BodyComposition, after: BodyComposition) = LossBreakdown(
            weightLostKg = before.weightKg - after.weightKg,
            fatLostKg = before.fatMassKg - after.fatMassKg,
            leanLostKg = before.leanMassKg - after.leanMassKg,
        )
    }
}
