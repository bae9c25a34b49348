/*
 * Renders the weighing screen from a ScaleUiState. MedindoScreen reads the live reading once and
 * derives two flags from it: whether any weight has arrived, and whether usable impedance is
 * present. These flags drive both the caption and the three-step progress row. AnelQueRespira
 * shows the weight and caption inside a circle, surrounded by two expanding, fading rings driven
 * by one infinite transition. The screen keeps no state of its own; it recomposes from the
 * incoming state, and cancelling is only forwarded through onCancel.
 */
package br.lanvotix.mounjarei.ui

import androidx.compose.animation.core.FastOutLinearInEasing
import androidx.compose.animation.core.InfiniteRepeatableSpec
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.StartOffset
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Tela “Pesando”. O valor principal é o PESO, num anel que “respira” continuamente,
 * com a legenda do estado da leitura e os passos da medição logo abaixo.
 */
@Composable
fun MedindoScreen(state: ScaleUiState, onCancel: () -> Unit) {
    val live = state.live
    val reading = live?.reading
    val pesoOk = reading != null                   // já chegou uma leitura da balança
    // The composition step needs both the hasImpedance flag and a positive ohm value. A reading
    // with hasImpedance true but impedanceOhm 0 leaves that step inactive.
    val compoOk = reading != null && reading.hasImpedance && reading.impedanceOhm > 0

    Column(
        Modifier.fillMaxSize().background(FUNDO),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Row(
            Modifier.fillMaxWidth().padding(start = 20.dp, top = 22.dp, end = 8.dp),
            horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically,
        ) {
            Text("Pesando", color = TINTA, fontSize = 20.sp, fontWeight = FontWeight.SemiBold)
            TextButton(onClick = onCancel) { Text("Cancelar", color = Color(0xFF6B7588)) }
        }

        // The weights 1f above and 1.2f below split the leftover height, so the ring sits a little
        // above centre. For example, 220 dp of leftover space gives 100 dp above and 120 dp below.
        Spacer(Modifier.weight(1f))

        // peso stays null until the first reading arrives, which makes the ring show a dash
        // without the kg unit.
        AnelQueRespira(
            peso = reading?.weight?.display,
            legenda = when {
                reading == null -> "Procurando a balança…"
                reading.isFinal -> "Estabilizado"
                else -> "Estabilizando…"
            },
        )

        Spacer(Modifier.height(36.dp))
        Text("Fique parado na balança", color = TINTA, fontSize = 17.sp,
            fontWeight = FontWeight.SemiBold, letterSpacing = (-0.2).sp)
        Spacer(Modifier.height(6.dp))
        Text(
            "Com os pés descalços e secos. A gordura e o músculo só são medidos quando a leitura estabiliza.",
            color = TINTA_FRACA, fontSize = 14.sp, lineHeight = 20.sp, textAlign = TextAlign.Center,
            modifier = Modifier.padding(horizontal = 44.dp),
        )

        Spacer(Modifier.height(28.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
            // "Balança encontrada" is active only before the first reading and done after it.
            // "Peso" becomes active with any reading and is done only when isFinal is true.
            // "Composição" is never marked done here; it is only lit once compoOk holds.
            Passo("Balança encontrada", concluido = pesoOk, ativo = !pesoOk)
            Trilho()
            Passo("Peso", concluido = reading?.isFinal == true, ativo = pesoOk)
            Trilho()
            Passo("Composição", concluido = false, ativo = compoOk)
        }

        Spacer(Modifier.weight(1.2f))
    }
}

/** O anel que respira: duas ondas pulsam sem parar em volta do anel.
 *  O número do peso fica no centro, grande. */
@Composable
private fun AnelQueRespira(peso: String?, legenda: String) {
    val respira = rememberInfiniteTransition(label = "respira")
    val onda1 = respira.animateFloat(initialValue = 0f, targetValue = 1f, animationSpec = respiro(0), label = "onda1")
    // Both waves come from the same infinite transition, but the second one's spec starts
    // 1200 ms later, so the two circles are not drawn at the same radius.
    val onda2 = respira.animateFloat(initialValue = 0f, targetValue = 1f, animationSpec = respiro(1200), label = "onda2")
    val acento = ACENTO

    Box(Modifier.size(260.dp), contentAlignment = Alignment.Center) {
        Canvas(Modifier.fillMaxSize()) {
            // The animated values are read inside the draw lambda, so each animation frame redraws
            // the canvas without recomposing the text around it.
            for (v in listOf(onda1.value, onda2.value)) {            // duas ondas defasadas saindo do anel
                // With the 260 dp box, half the minimum dimension is 130 dp. A wave at v = 0 has a
                // radius of about 115.7 dp, roughly the edge of the 232 dp card, and grows to 130
                // dp at v = 1. Meanwhile alpha falls from 0.55 through 0.275 at v = 0.5 down to 0.
                val r = size.minDimension / 2f * (0.89f + 0.11f * v)
                drawCircle(
                    color = acento, radius = r,
                    alpha = ((1f - v) * 0.55f).coerceAtLeast(0f),
                    style = Stroke(width = 2.dp.toPx()),
                )
            }
        }
        Surface(
            shape = CircleShape, color = CARTAO, tonalElevation = 0.dp, shadowElevation = 2.dp,
            modifier = Modifier.size(232.dp),
        ) {
            Column(
                Modifier.fillMaxSize(),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.Center,
            ) {
                // Bottom alignment plus the 6 dp bottom padding on "kg" sets the smaller unit low
                // beside the large number rather than centring it.
                Row(verticalAlignment = Alignment.Bottom, horizontalArrangement = Arrangement.Start) {
                    Text(peso ?: "—", color = TINTA, fontSize = 56.sp,
                        fontWeight = FontWeight.Bold, letterSpacing = (-2.8).sp, lineHeight = 58.sp)
                    // The unit and its spacer appear only with a weight, so the dash placeholder
                    // stays centred on its own.
                    if (peso != null) {
                        Spacer(Modifier.size(4.dp))
                        Text("kg", color = TINTA_FRACA, fontSize = 20.sp, fontWeight = FontWeight.Medium,
                            modifier = Modifier.padding(bottom = 6.dp))
                    }
                }
                Spacer(Modifier.height(8.dp))
                Text(legenda, color = ACENTO, fontSize = 14.sp, fontWeight = FontWeight.Medium)
            }
        }
    }
}

/** Ciclo de uma onda: 2,4 s, começando após [atraso] ms, repetido desde o início. */
private fun respiro(atraso: Int): InfiniteRepeatableSpec<Float> = infiniteRepeatable(
    animation = tween(2400, easing = FastOutLinearInEasing),
    repeatMode = RepeatMode.Restart,
    initialStartOffset = StartOffset(atraso),
)

@Composable
private fun Passo(texto: String, concluido: Boolean, ativo: Boolean) {
    // concluido is checked before ativo, so a step that is both done and active is shown in the
    // done colour.
    val cor = when {
        concluido -> VERDE
        ativo -> TINTA_FRACA
        else -> CAMPO_BORDA
    }
    Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
        // An idle step gets a transparent dot, which still takes its 8 dp, so the labels do not
        // shift when a step becomes active.
        Spacer(
            Modifier.size(8.dp).background(
                if (concluido) VERDE else if (ativo) ACENTO else Color.Transparent, CircleShape,
            ),
        )
        Text(texto, color = cor, fontSize = 13.sp, fontWeight = if (ativo || concluido) FontWeight.Medium else FontWeight.Normal)
    }
}

/**
 * A 16 × 1 dp line drawn in the border colour joins adjacent steps.
 */
@Composable private fun Trilho() = Spacer(Modifier.size(16.dp, 1.dp).background(CAMPO_BORDA))
