/*
 * Draws a fixed neutral body figure on a Canvas and overlays a dashed oval marking the body region
 * for the selected measurement type. faixaDe maps each TipoMedida to a band in the figure's 120 x
 * 260 coordinate space. Silhueta animates the band's four values and draws inside a transform that
 * scales those units to the canvas height and centers the figure horizontally. desenharCorpo runs
 * before desenharFita, so the band is painted over the body.
 */
package br.lanvotix.mounjarei.ui

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import br.lanvotix.mounjarei.data.TipoMedida

/**
 * The when covers each TipoMedida case with no else branch, so a new enum constant will not
 * compile until it gets a band here; the values are in body units, not pixels.
 */
private fun faixaDe(tipo: TipoMedida) = when (tipo) {
    TipoMedida.PEITORAL -> Faixa(78f, 32f, 88f, 13f)
    TipoMedida.CINTURA -> Faixa(110f, 38f, 82f, 13f)
    TipoMedida.QUADRIL -> Faixa(142f, 31f, 89f, 13f)
    TipoMedida.BRACO -> Faixa(82f, 21f, 41f, 9f)
    TipoMedida.COXA -> Faixa(176f, 37f, 61f, 9f)
}

/**
 * Silhueta neutra que mostra só ONDE a medida é tirada. A faixa de acento desliza até
 * a faixa correspondente ao tipo de medida quando ele muda.
 */
@Composable
fun Silhueta(tipo: TipoMedida, modifier: Modifier = Modifier) {
    val faixa = faixaDe(tipo)
    // Each value animates separately with the same 260 ms tween, so all four arrive together; if
    // tipo changes mid-animation, the animation retargets from the current value instead of
    // jumping.
    val y by animateFloatAsState(faixa.y, tween(260), label = "faixaY")
    val de by animateFloatAsState(faixa.de, tween(260), label = "faixaDe")
    val ate by animateFloatAsState(faixa.ate, tween(260), label = "faixaAte")
    val altura by animateFloatAsState(faixa.altura, tween(260), label = "faixaAltura")

    // The same color is used at two alphas, a translucent fill and a stronger outline, while the
    // band uses it fully opaque.
    val preenchimento = ACENTO.copy(alpha = 0.18f)
    val contorno = ACENTO.copy(alpha = 0.45f)
    val acento = ACENTO

    Box(
        contentAlignment = Alignment.Center,
        modifier = modifier
            .fillMaxWidth()
            .height(140.dp)
            .semantics { contentDescription = "Onde medir: ${tipo.rotulo.lowercase()}" },
    ) {
        Canvas(Modifier.fillMaxWidth().height(140.dp)) {
            // a silhueta ocupa 120 x 260 unidades: escala pela altura e centraliza na horizontal
            val escala = size.height / 260f
            val larguraCorpo = 120f * escala
            val deslocX = (size.width - larguraCorpo) / 2f

            // The translate comes first so deslocX stays in pixels, while every later drawing
            // coordinate is multiplied by escala around the origin.
            withTransform({
                translate(left = deslocX, top = 0f)
                scale(escala, escala, pivot = Offset.Zero)
            }) {
                desenharCorpo(preenchimento, contorno)
                desenharFita(acento, y, de, ate, altura)
            }
        }
    }
}

private fun DrawScope.desenharCorpo(preenchimento: Color, contorno: Color) {
    val linha = Stroke(width = 2f)

    // cabeça
    drawCircle(preenchimento, radius = 15f, center = Offset(60f, 22f))
    // The fill is drawn first and the outline on top of it; the trunk uses the same pair.
    drawCircle(contorno, radius = 15f, center = Offset(60f, 22f), style = linha)

    // pescoço
    drawLine(
        preenchimento,
        start = Offset(60f, 36f),
        end = Offset(60f, 52f),
        strokeWidth = 12f,
    )

    // braços
    listOf(1f, -1f).forEach { lado ->
        drawLine(
            preenchimento,
            start = Offset(60f + lado * 22f, 56f),
            end = Offset(60f + lado * 38f, 134f),
            strokeWidth = 13f,
            cap = StrokeCap.Round,
        )
    }

    // pernas
    listOf(1f, -1f).forEach { lado ->
        drawLine(
            preenchimento,
            start = Offset(60f + lado * 11f, 140f),
            end = Offset(60f + lado * 16f, 244f),
            strokeWidth = 18f,
            cap = StrokeCap.Round,
        )
    }

    // tronco
    val tronco = Path().apply {
        moveTo(37f, 52f)
        quadraticTo(60f, 45f, 83f, 52f)
        cubicTo(84f, 70f, 84f, 90f, 78f, 110f)
        cubicTo(83f, 122f, 85f, 132f, 84f, 143f)
        quadraticTo(60f, 152f, 36f, 143f)
        cubicTo(35f, 132f, 37f, 122f, 42f, 110f)
        cubicTo(36f, 90f, 36f, 70f, 37f, 52f)
        close()
    }
    drawPath(tronco, preenchimento)
    drawPath(tronco, contorno, style = linha)
}

/**
 * For example, y 110, de 42, ate 82 and altura 13 give an oval box spanning x 42 to 82 and y 103.5
 * to 116.5, centered vertically on y.
 */
private fun DrawScope.desenharFita(
    acento: Color,
    y: Float,
    de: Float,
    ate: Float,
    altura: Float,
) {
    // anel tracejado
    drawOval(
        color = acento,
        topLeft = Offset(de, y - altura / 2f),
        size = Size(ate - de, altura),
        style = Stroke(
            width = 3f,
            pathEffect = PathEffect.dashPathEffect(floatArrayOf(5f, 4f)),
        ),
    )
}
