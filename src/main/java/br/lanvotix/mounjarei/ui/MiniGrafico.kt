/*
 * Draws a compact line chart with a header for a series of (timestamp, value) pairs. MiniGrafico
 * pads the value range, works out the overall change and shows the first and last values, with the
 * last one coloured by whether the trend is good. With at least two points, it turns each point
 * into fractions of the plot area and passes them to serie, which scales them to pixels and draws
 * the line and dots. Start and end dates below the chart are optional.
 */
package br.lanvotix.mounjarei.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun MiniGrafico(
  nome: String, cor: Color,
  pontos: List<Pair<Long, Double>>, unidade: String,
  bomSeCair: Boolean, casas: Int = 1, mostrarDatas: Boolean = true
) {
  if (pontos.isEmpty()) return

  val valores = pontos.map { it.second }
  // The margin is 18% of the spread but at least 0.15, so a flat series still gets a range; values
  // 80..90 give margin 1.8 and a range of 78.2..91.8.
  val margem = ((valores.max() - valores.min()) * 0.18).coerceAtLeast(0.15)
  val minY = valores.min() - margem
  val maxY = valores.max() + margem
  // The floor keeps the division in the y mapping away from zero.
  val faixaY = (maxY - minY).coerceAtLeast(0.01)

  val variacao = valores.last() - valores.first()
  // With bomSeCair false, an unchanged value counts as improvement; with true, it does not.
  val emMelhora = if (bomSeCair) variacao < 0 else variacao >= 0

  // tMin and tMax come from the first and last entries, so pontos is expected in time order.
  val tMin = pontos.first().first
  val tMax = pontos.last().first
  val faixaT = (tMax - tMin).toDouble()
  val intervaloCurto = faixaT < 3_600_000 // menos de 1h entre eles

  Row(Modifier.fillMaxWidth(), Arrangement.SpaceBetween, Alignment.Bottom) {
    Legenda(cor, nome)
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Bottom) {
      if (pontos.size > 1) Text("${pontos.first().second.fmt(casas)} →", color = TINTA_FRACA, fontSize = 13.sp)
      Text(
        "${valores.last().fmt(casas)} $unidade",
        color = if (pontos.size > 1) if (emMelhora) VERDE else VERMELHO else TINTA,
        fontSize = 15.sp, fontWeight = FontWeight.SemiBold, letterSpacing = (-.3).sp
      )
    }
  }
  // A single point shows only the header, since the x mapping divides by size - 1.
  if (pontos.size < 2) return
  Spacer(Modifier.height(8.dp))
  val corLinha = SEPARADOR

  Row(Modifier.fillMaxWidth().height(74.dp), Arrangement.Start, Alignment.Top) {
    Column(
      Modifier.height(74.dp).padding(end = 8.dp),
      verticalArrangement = Arrangement.SpaceBetween,
      horizontalAlignment = Alignment.End
    ) {
      Text(maxY.fmt(casas), color = TINTA_FRACA, fontSize = 10.sp)
      Text(minY.fmt(casas), color = TINTA_FRACA, fontSize = 10.sp)
    }
    Canvas(Modifier.weight(1f).height(74.dp)) {
      val dash = PathEffect.dashPathEffect(floatArrayOf(6f, 6f), 0f)
      // Three dashed lines sit at the top, middle and bottom, lined up with the maxY and minY
      // labels.
      repeat(3) { i ->
        val y = size.height * i / 2f
        drawLine(corLinha, Offset(0f, y), Offset(size.width, y), strokeWidth = 1f, pathEffect = dash)
      }
      val fracoes = pontos.indices.map { i ->
        val x = if (intervaloCurto) i.toFloat() / (pontos.size - 1) else ((pontos[i].first - tMin) / faixaT).toFloat()
        val y = (1.0 - (valores[i] - minY) / faixaY).toFloat() // 0f=topo (max) → 1f=base (min)
        Offset(x, y)
      }
      serie(fracoes, cor)
    }
  }
  if (mostrarDatas) {
    Spacer(Modifier.height(6.dp))
    // The start padding moves the dates past the axis-label column.
    Row(Modifier.fillMaxWidth().padding(start = 42.dp), Arrangement.SpaceBetween, Alignment.Top) {
      Text(tMin.asShortDate(), color = TINTA_FRACA, fontSize = 10.sp)
      Text(tMax.asShortDate(), color = TINTA_FRACA, fontSize = 10.sp)
    }
  }
}

/**
 * Fractions from 0 to 1 are scaled to the canvas size, and the list must not be empty because
 * first() is read.
 */
fun DrawScope.serie(fracoes: List<Offset>, cor: Color) {
  val pixels = fracoes.map { Offset(it.x * size.width, it.y * size.height) }
  val path = Path().apply {
    moveTo(pixels.first().x, pixels.first().y)
    pixels.drop(1).forEach { lineTo(it.x, it.y) }
  }
  drawPath(path, cor, style = Stroke(width = 2.5f.dp.toPx()))
  pixels.forEach { drawCircle(cor, 3f.dp.toPx(), it) }
}
