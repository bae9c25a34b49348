package br.lanvotix.mounjarei.widget

import android.content.Context
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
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
        provideContent {
            // Calcula o resumo de novo a cada [versao] nova: com a sessão do Glance ainda aberta,
            // o update só recompõe este conteúdo, sem rodar o provideGlance outra vez.
            val peso = remember(versao.intValue) { ResumoDoPeso.de(MeasurementStore(context).loadAll()) }
            // Aplica o tema do Glance ao conteúdo.
            GlanceTheme {
                Conteudo(peso)
            }
        }
    }

    companion object {
        /** Muda a cada mudança no histórico (ver ScaleViewModel.avisarWidget). */
        val versao = mutableIntStateOf(0)
    }
}
