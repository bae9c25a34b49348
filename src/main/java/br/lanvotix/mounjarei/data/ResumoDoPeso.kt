package br.lanvotix.mounjarei.data

import br.lanvotix.mounjarei.body.BodyComposition
import br.lanvotix.mounjarei.body.LossBreakdown

/** Resumo do peso atual e da perda desde a medição mais antiga. */
data class ResumoDoPeso(
    /** Peso mais recente, em kg. */
    val pesoAtualKg: Double,
    val quando: Long,
    /** Quanto já caiu desde a medição mais antiga, ou null sem histórico. */
    val perdaKg: Double?,
    /** Perda percentual sobre a medição mais antiga, ou null sem histórico. */
    val perdaPercent: Double?,
    /**
     * Fração da perda que veio de gordura (0..1), entre a composição mais antiga e a mais
     * recente. Null com menos de duas medições com composição.
     */
    val fracaoGordura: Float?,
) {
    companion object {
        /** [medicoes] da mais recente para a mais antiga. */
        fun de(medicoes: List<Measurement>): ResumoDoPeso? {
            val primeira = medicoes.firstOrNull() ?: return null
            val ultima = medicoes.last()
            // Equal ids mean a single measurement, so there is no loss. Loss is oldest minus
            // newest, so 90 → 84 gives 6 kg.
            val perda = if (ultima.id == primeira.id) null else ultima.weightKg - primeira.weightKg
            // The base is the oldest weight: 6 / 90 × 100 ≈ 6.67%. A zero oldest weight gives null
            // instead of dividing by zero.
            val perdaPct = perda?.takeIf { ultima.weightKg > 0 }?.let { it / ultima.weightKg * 100.0 }

            val comComposicao = medicoes.filter { it.hasComposition }
            val fracao = if (comComposicao.size < 2) {
                null
            } else {
                // de porcentagem para fração, limitada a 0..1
                LossBreakdown.between(
                    comComposicao.last().composition!!,
                    comComposicao.first().composition!!,
                ).fatShareOfLoss?.let { (it / 100.0).toFloat().coerceIn(0f, 1f) }
            }

            // Current weight and time come from the newest entry, the list head.
            return ResumoDoPeso(primeira.weightKg, primeira.timestamp, perda, perdaPct, fracao)
        }
    }
}
