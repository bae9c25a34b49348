package br.lanvotix.mounjarei.ui

import br.lanvotix.mounjarei.ble.Advertisement
import br.lanvotix.mounjarei.body.LossBreakdown
import br.lanvotix.mounjarei.body.Person
import br.lanvotix.mounjarei.data.Aparencia
import br.lanvotix.mounjarei.data.Measurement
import br.lanvotix.mounjarei.data.Perfil
import br.lanvotix.mounjarei.data.ResultadoImportacao
import br.lanvotix.mounjarei.data.TipoGrafico

/**
 * Tudo que a tela precisa saber. Uma foto do mundo num instante.
 */
data class ScaleUiState(
    val perfil: Perfil? = null,
    val scanning: Boolean = false,
    val live: Advertisement? = null,
    val measurements: List<Measurement> = emptyList(),   // mais recente primeiro
    val justSaved: Measurement? = null,
    val error: String? = null,
    val diagnosticMode: Boolean = false,
    val seen: List<Advertisement> = emptyList(),
    val tipoGrafico: TipoGrafico = TipoGrafico.BARRAS,
    val aparencia: Aparencia = Aparencia.SISTEMA,
    val importacao: ResultadoImportacao? = null,
    val importando: Boolean = false,
) {
    /** A pesagem gravada mais recente. */
    val latest: Measurement? get() = measurements.firstOrNull()

    /** O ponto de partida de todo progresso. */
    val baseline: Measurement? get() = measurements.lastOrNull()

    val weightLostKg: Double?
        get() {
            val base = baseline ?: return null
            val now = latest ?: return null
            // A single weighing is both baseline and latest, so there is no progress yet. This
            // returns null rather than 0.
            if (base.id == now.id) return null
            // Positive means weight lost. For example, 90.0 − 85.0 = 5.0.
            return base.weightKg - now.weightKg
        }

    val weightLostPercent: Double?
        get() {
            val base = baseline ?: return null
            val lost = weightLostKg ?: return null
            // Prevents dividing by zero or by a negative weight.
            if (base.weightKg <= 0) return null
            // For example, 5.0 / 90.0 × 100 ≈ 5.56.
            return (lost / base.weightKg) * 100
        }

    /** Primeira e última pesagem QUE têm composição. */
    val primeiraComposicao: Measurement? get() = measurements.lastOrNull { it.hasComposition }
    val ultimaComposicao: Measurement? get() = measurements.firstOrNull { it.hasComposition }

    /**
     * De onde saiu cada quilo, desde a primeira pesagem com composição até a última.
     * Nulo se houver só uma. Os números podem não somar o total: ver [quebraEmOutroPeriodo].
     */
    val sinceStart: LossBreakdown?
        get() {
            val primeira = primeiraComposicao ?: return null
            val ultima = ultimaComposicao ?: return null
            if (primeira.id == ultima.id) return null
            return LossBreakdown.between(primeira.composition!!, ultima.composition!!)
        }

    /**
     * Verdadeiro quando a primeira/última pesagem COM composição não são a
     * baseline/última do histórico de peso. A quebra então abrange só parte do
     * período, e o peso total perdido não deve ser explicado por ela.
     */
    val quebraEmOutroPeriodo: Boolean
        get() {
            // With no composition anywhere there is no breakdown to flag.
            val primeira = primeiraComposicao ?: return false
            val ultima = ultimaComposicao ?: return false
            val base = baseline
            val now = latest
            // False only when both composition endpoints are the weight endpoints. If there is any
            // composition, the list is not empty, so base and now are not null here.
            return !(base != null && primeira.id == base.id && now != null && ultima.id == now.id)
        }

    /** De onde saiu o movimento desde a pesagem imediatamente anterior. */
    val sincePrevious: LossBreakdown?
        get() {
            if (measurements.size < 2) return null
            // Index 1 is the weighing just before the latest, since the list is newest first. If
            // either one lacks composition the result is null; there is no fallback to an older
            // weighing.
            val anterior = measurements[1].composition ?: return null
            val agora = latest?.composition ?: return null
            return LossBreakdown.between(anterior, agora)
        }

    /** A pessoa ativa, se houver perfil salvo. */
    val profile: Person? get() = perfil?.comoPessoa()

    /** Sem perfil. */
    val needsProfile: Boolean get() = perfil == null
}
