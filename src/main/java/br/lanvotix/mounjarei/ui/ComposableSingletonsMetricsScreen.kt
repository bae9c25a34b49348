/*
 * Keeps fixed pieces of the metrics screen's composable UI as values of one object. They include
 * short labels for Row-scoped slots, a title text, lazy-list section headers, a footnote, and the
 * intro card. None of the lambdas captures outside state, so one instance of each serves every
 * composition. The only link between them is that the padded card item draws the intro card
 * content.
 */
package br.lanvotix.mounjarei.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

internal object ComposableSingletonsMetricsScreen {

    // Content of the intro card shown on the metrics screen
    internal val conteudoIntroducao: @Composable ColumnScope.() -> Unit =
        {
            Text(
                text = "A fita métrica conta o que a balança não conta",
                color = TINTA,
                fontSize = 17.sp,
                fontWeight = FontWeight.SemiBold,
                letterSpacing = -0.3.sp
            )
            Spacer(modifier = Modifier.height(6.dp))
            Text(
                text = "Tem semana em que o peso não desce e a cintura desce. Registre cintura, quadril e braço de vez em quando — uma vez por mês já mostra a diferença.",
                color = TINTA_FRACA,
                fontSize = 14.sp,
                lineHeight = 20.sp
            )
        }

    /**
     * It takes RowScope as its receiver, so it fits only Row-scoped content slots. It sets no
     * style, so the text style active in that slot applies.
     */
    internal val botaoExcluir: @Composable RowScope.() -> Unit =
        {
            Text("Excluir")
        }

    internal val botaoCancelar: @Composable RowScope.() -> Unit =
        {
            Text("Cancelar")
        }

    internal val tituloExcluir: @Composable () -> Unit =
        {
            Text("Excluir estas medidas?")
        }

    /**
     * The two section headers differ only in top padding: 14dp here and 20dp for rotuloIndicadores.
     */
    internal val rotuloComposicao: @Composable LazyItemScope.() -> Unit =
        {
            Box(
                modifier = Modifier.padding(start = 20.dp, top = 14.dp, end = 20.dp, bottom = 8.dp),
                contentAlignment = Alignment.TopStart
            ) {
                Rotulo("Composição")
            }
        }

    internal val rotuloIndicadores: @Composable LazyItemScope.() -> Unit =
        {
            Box(
                modifier = Modifier.padding(start = 20.dp, top = 20.dp, end = 20.dp, bottom = 8.dp),
                contentAlignment = Alignment.TopStart
            ) {
                Rotulo("Indicadores")
            }
        }

    /**
     * Unlike the headers' 8dp, the footnote has no bottom padding. Its text is smaller, at 12sp
     * with a 17sp line height.
     */
    internal val rodape: @Composable LazyItemScope.() -> Unit =
        {
            Box(
                modifier = Modifier.padding(start = 20.dp, top = 14.dp, end = 20.dp),
                contentAlignment = Alignment.TopStart
            ) {
                Text(
                    text = "Calculado pela própria biblioteca da balança, dentro do celular. Nada sai do aparelho.",
                    color = TINTA_FRACA,
                    fontSize = 12.sp,
                    lineHeight = 17.sp
                )
            }
        }

    /**
     * The explicit 14sp size overrides the slot's default text size, for this label only.
     */
    internal val botaoNovaMedida: @Composable RowScope.() -> Unit =
        {
            Text("+ Nova medida", fontSize = 14.sp)
        }

    internal val cartaoIntroducao: @Composable LazyItemScope.() -> Unit =
        {
            Box(
                modifier = Modifier.padding(horizontal = 16.dp),
                contentAlignment = Alignment.TopStart
            ) {
                // The intro content is read when this lambda runs, not when the object is built.
                // So the order of fields in the object does not matter here.
                Cartao(conteudo = conteudoIntroducao)
            }
        }

    /**
     * This is a plain () -> Unit, unlike the RowScope labels, so it fits slots with no receiver.
     */
    internal val itemEditar: @Composable () -> Unit =
        {
            Text("Editar")
        }

    /**
     * This is the only label here with its own color, VERMELHO, which sets it apart from "Editar".
     */
    internal val itemExcluir: @Composable () -> Unit =
        {
            Text("Excluir", color = VERMELHO)
        }
}
