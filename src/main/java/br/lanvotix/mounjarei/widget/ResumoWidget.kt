package br.lanvotix.mounjarei.widget

import android.content.Context
import androidx.glance.GlanceId
import androidx.glance.GlanceTheme
import androidx.glance.appwidget.GlanceAppWidget
import androidx.glance.appwidget.provideContent
import br.lanvotix.mounjarei.data.MeasurementStore
import br.lanvotix.mounjarei.data.ResumoDoPeso

/**
 * Widget Glance que mostra o resumo da evolução do peso.
 *
 * Ele é "sem estado": nada guarda em memória. Toda vez que é preciso
 * desenhar, ele lê o histórico do [MeasurementStore] e monta a tela na hora.
 */
class ResumoWidget : GlanceAppWidget() {

    override suspend fun provideGlance(context: Context, id: GlanceId) {
        // Calcula o resumo uma vez; passa para o corpo do widget.
        val peso = ResumoDoPeso.de(MeasurementStore(context).loadAll())

        // The summary read above is captured by this content, so the widget keeps showing it until
        // provideGlance runs again and reloads the history.
        provideContent {
            // Aplica o tema do Glance ao conteúdo.
            GlanceTheme {
                Conteudo(peso)
            }
        }
    }
}
