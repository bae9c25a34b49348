/*
 * Supplies fixed text content for a measurement entry screen: a cm suffix, a discard prompt, and
 * captions for discard, keep editing and cancel. This is the same set as the weight screen, minus
 * the field label.
 */
package br.lanvotix.mounjarei.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Instâncias únicas das lambdas composable sem captura usadas na tela de
 * registro de medida (diálogo de descarte, botão de cancelar e sufixo do
 * campo), para não recriá-las a cada composição.
 */
internal object ComposableSingletonsRegistroMedida {
    /**
     * Only the cm suffix is colored, with TINTA_FRACA.
     */
    internal val sufixoCm: @Composable () -> Unit = {
        Text("cm", color = TINTA_FRACA)
    }
    internal val tituloDescartar: @Composable () -> Unit = {
        Text("Descartar o que você digitou?")
    }
    /**
     * The RowScope receiver lets these captions fill Row-scoped slots such as button content.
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
