/*
 * Holds a dose plan with recurrence, weekdays, custom interval and reminder time, and derives the
 * day interval in use.
 */
package br.lanvotix.mounjarei.data

import java.util.Calendar
import kotlin.ranges.coerceAtLeast
import kotlin.ranges.coerceIn

/** Plano de aplicação da dose e do lembrete. */
data class PlanoDose(
    val doseMg: Double,
    val recorrencia: Recorrencia,
    /** Set de [Calendar.DAY_OF_WEEK]. */
    val diasDaSemana: Set<Int>,
    /** Intervalo em dias, usado só por [Recorrencia.PERSONALIZADA]. */
    val intervaloDias: Int,
    val lembrete: Boolean,
    val horaLembrete: Int,
    val minutoLembrete: Int,
) {
    val intervaloEfetivo: Int
        get() = when (recorrencia) {
            // Custom intervals clamp to 1..180, so 0 becomes 1 and 200 becomes 180; other
            // recurrences raise their default to at least 1, so DUAS_POR_SEMANA's 0 becomes 1.
            Recorrencia.PERSONALIZADA -> intervaloDias.coerceIn(1, 180)
            else -> recorrencia.intervaloPadrao.coerceAtLeast(1)
        }

    companion object {
        /**
         * The weekday is read only once, when the companion initializes.
         */
        val PADRAO = PlanoDose(
            doseMg = 0.0,
            recorrencia = Recorrencia.SEMANAL,
            diasDaSemana = setOf(Calendar.getInstance().get(Calendar.DAY_OF_WEEK)),
            intervaloDias = 7,
            lembrete = false,
            horaLembrete = 9,
            minutoLembrete = 0,
        )
    }
}
