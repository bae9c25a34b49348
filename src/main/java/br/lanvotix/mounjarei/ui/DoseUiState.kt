package br.lanvotix.mounjarei.ui

import br.lanvotix.mounjarei.data.Aplicacao
import br.lanvotix.mounjarei.data.PlanoDose
import br.lanvotix.mounjarei.data.Recorrencia
import br.lanvotix.mounjarei.notif.Lembrete

import java.util.Calendar

/**
 * Estado do domínio "dose": o plano corrente, o histórico de aplicações e as marcas já usadas.
 */
data class DoseUiState(
    val plano: PlanoDose? = null,
    val aplicacoes: List<Aplicacao> = emptyList(),
    val marcasUsadas: List<String> = emptyList(),
) {
    /**
     * Taken as the most recent application, so the list is assumed to come newest first; an empty
     * history gives null.
     */
    val ultima: Aplicacao? get() = aplicacoes.firstOrNull()

    /** A dose a anotar de cara: a da última aplicação, ou a dose-alvo do plano. */
    val doseAtual: Double? get() = ultima?.doseMg ?: plano?.doseMg?.takeIf { it > 0 }

    /** Já houve aplicação hoje? */
    val aplicouHoje: Boolean get() = ultima?.let { ehHoje(it.timestamp) } == true

    /** Quando foi/vai ser a próxima aplicação (epoch ms). */
    val proximaAplicacao: Long?
        get() {
            val p = plano ?: return null
            val agora = System.currentTimeMillis()
            // Hoje é um dos dias marcados e ainda não houve aplicação: a próxima é agora.
            if (p.recorrencia.porDiaDaSemana &&
                p.diasDaSemana.contains(Calendar.getInstance().get(Calendar.DAY_OF_WEEK)) && !aplicouHoje
            ) return agora
            return Lembrete.proximaAplicacao(p, ultima?.timestamp, agora)
        }

    /** A aplicação atual passou do prazo? Usa o intervalo real DEPOIS da última dose. */
    val atrasada: Boolean
        get() {
            val p = plano ?: return false
            val u = ultima ?: return false
            if (p.doseMg <= 0 || aplicouHoje) return false
            // Integer division drops the partial day: 7 days and 23 hours since the last dose
            // counts as 7.
            val diasDesde = (System.currentTimeMillis() - u.timestamp) / DIA_MS
            // Twice a week uses a fixed 5-day limit instead of intervaloEfetivo.
            val intervalo = if (p.recorrencia == Recorrencia.DUAS_POR_SEMANA) 5L
                            else p.intervaloEfetivo.toLong()
            // Strictly greater, so with a weekly interval of 7, day 7 is still on time and day 8
            // is late.
            return diasDesde > intervalo
        }

    /**
     * Calendar day in the device's default time zone, not a 24-hour window.
     */
    private fun ehHoje(t: Long): Boolean {
        val agora = Calendar.getInstance()
        val ref = Calendar.getInstance().apply { timeInMillis = t }
        return agora.get(Calendar.YEAR) == ref.get(Calendar.YEAR)
            && agora.get(Calendar.DAY_OF_YEAR) == ref.get(Calendar.DAY_OF_YEAR)
    }

    companion object {
        private const val DIA_MS = 24L * 60 * 60 * 1000
    }
}
