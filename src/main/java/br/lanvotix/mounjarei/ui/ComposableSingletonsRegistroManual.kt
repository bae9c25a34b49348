/*
 * Supplies fixed text content for a manual weight entry screen: the field label, a kg suffix, a
 * discard prompt, and captions for discard, keep editing and cancel. None captures state, so one
 * shared instance serves every composition.
 */
package br.lanvotix.mounjarei.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Instâncias únicas das lambdas composable sem captura usadas na tela de
 * registro manual (diálogo de descarte, campo de peso e botão de cancelar),
 * para não recriá-las a cada composição.
 */
internal object ComposableSingletonsRegistroManual {
    internal val rotuloPeso: @Composable () -> Unit = {
        Text("Peso")
    }
    /**
     * Only this suffix sets a color, TINTA_FRACA; the other texts keep the default.
     */
    internal val sufixoKg: @Composable () -> Unit = {
        Text("kg", color = TINTA_FRACA)
    }
    internal val tituloDescartar: @Composable () -> Unit = {
        Text("Descartar o que você digitou?")
    }
    /**
     * The RowScope receiver fits these captions into Row-scoped slots such as Material3 button
     * content.
     */
    internal val botaoDescartar: @Composable RowScope.() -> Unit = {
        Text("Descartar")
    }
    internal val botaoContinuarEditando: @Composable RowScope.() -> Unit = {
        Text("Continuar editando")
    }
    internal val botaoCancelar: @Composable RowScope.() -> Unit = {
        Text("Cancelar")
    }
}
