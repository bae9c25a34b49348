/*
 * Persists the chart type and appearance as enum constant names in the "ui" preferences file and
 * reads them back, so renaming a constant resets that saved choice to its default.
 */
package br.lanvotix.mounjarei.data

import android.content.Context
import android.content.SharedPreferences

/** Lembra o tipo de gráfico e a aparência escolhidos. */
class UiPrefs(context: Context) {

    private val prefs: SharedPreferences = context.getSharedPreferences("ui", Context.MODE_PRIVATE)

    /**
     * A missing key becomes an empty string, and valueOf throws on it, so runCatching returns
     * BARRAS; an unknown stored name falls back the same way.
     */
    fun tipoGrafico(): TipoGrafico = runCatching {
        TipoGrafico.valueOf(prefs.getString("grafico", null).orEmpty())
    }.getOrDefault(TipoGrafico.BARRAS)

    fun salvarTipoGrafico(tipo: TipoGrafico) {
        prefs.edit().putString("grafico", tipo.name).apply()
    }

    fun aparencia(): Aparencia = runCatching {
        Aparencia.valueOf(prefs.getString("aparencia", null).orEmpty())
    }.getOrDefault(Aparencia.SISTEMA)

    fun salvarAparencia(aparencia: Aparencia) {
        prefs.edit().putString("aparencia", aparencia.name).apply()
    }
}
