/*
 * Keeps a single PlanoDose in the private "dose" SharedPreferences file. save writes every field
 * in one edit, and load rebuilds the plan from those keys.
 */
package br.lanvotix.mounjarei.data

import android.content.Context
import android.content.SharedPreferences

/** Plano de dose e lembrete guardados em SharedPreferences. */
class DoseStore(context: Context) {
    private val prefs = context.getSharedPreferences("dose", Context.MODE_PRIVATE)

    fun load(): PlanoDose? {
        // The presence of "dose_mg" marks that a plan was ever saved; without it there is no plan,
        // not a default one.
        if (!prefs.contains("dose_mg")) return null
        val recorrencia = runCatching {
            // A missing name becomes "", so valueOf throws for missing and unknown names alike,
            // and both fall back to SEMANAL.
            Recorrencia.valueOf(prefs.getString("recorrencia", null) ?: "")
        }.getOrDefault(Recorrencia.SEMANAL)
        // Sem "dias_semana", usa o dia único da chave antiga "dia_semana".
        val diasSalvos = prefs.getStringSet("dias_semana", null)
            ?.mapNotNull { it.toIntOrNull() }?.toSet()
            ?: setOf(prefs.getInt("dia_semana", PlanoDose.PADRAO.diasDaSemana.first()))
        // An empty stored day set falls back to PADRAO's days. The other defaults are a 7-day
        // interval and the reminder off at 9:00.
        return PlanoDose(
            doseMg = prefs.getFloat("dose_mg", 0f).toDouble(),
            recorrencia = recorrencia,
            diasDaSemana = diasSalvos.ifEmpty { PlanoDose.PADRAO.diasDaSemana },
            intervaloDias = prefs.getInt("intervalo_dias", 7),
            lembrete = prefs.getBoolean("lembrete", false),
            horaLembrete = prefs.getInt("hora", 9),
            minutoLembrete = prefs.getInt("minuto", 0),
        )
    }

    fun save(plano: PlanoDose) {
        // The dose is kept as a Float, so 2.5 reads back exactly but a value not representable in
        // float precision does not. save never writes "dia_semana", and after it runs load reads
        // "dias_semana" instead.
        prefs.edit()
            .putFloat("dose_mg", plano.doseMg.toFloat())
            .putString("recorrencia", plano.recorrencia.name)
            .putStringSet("dias_semana", plano.diasDaSemana.map { it.toString() }.toSet())
            .putInt("intervalo_dias", plano.intervaloDias)
            .putBoolean("lembrete", plano.lembrete)
            .putInt("hora", plano.horaLembrete)
            .putInt("minuto", plano.minutoLembrete)
            .apply()
    }
}
