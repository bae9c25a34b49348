/*
 * Builds the weighing history screen: a period picker, a chart card, a count with an add button,
 * and a list of weighings with per-row edit and delete menus. HistoryScreen filters
 * state.measurements to the chosen time window. It passes the composition-bearing, time-sorted
 * subset down to CartaoGrafico, which draws either Barras or Linhas and then Saldo. Only the
 * period and which dialog is open are local remembered state. Measurements and the chart type come
 * in through ScaleUiState, and every change leaves through the onDelete, onAddManual, onEditar and
 * onTipoGrafico callbacks.
 */
package br.lanvotix.mounjarei.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import br.lanvotix.mounjarei.data.Measurement
import br.lanvotix.mounjarei.data.TipoGrafico
import kotlin.math.ceil
import kotlin.math.floor

/**
 * Milliseconds in one day (24 × 60 × 60 × 1000), used to turn the period choice into a start
 * timestamp.
 */
private const val DIA = 86_400_000L

/**
 * Dialog visibility lives in plain remember, not rememberSaveable, so an open dialog and the
 * chosen period reset whenever this composable leaves composition.
 */
@Composable
fun HistoryScreen(
    state: ScaleUiState,
    onDelete: (Long) -> Unit,
    onAddManual: (dataHora: Long, peso: Double) -> Unit,
    onEditar: (id: Long, dataHora: Long, peso: Double) -> Unit,
    onTipoGrafico: (TipoGrafico) -> Unit,
) {
    // 0 = 1 mês, 1 = 3 meses, 2 = tudo.
    var periodo by remember { mutableIntStateOf(2) }
    // Weighing awaiting delete confirmation; a non-null value is what shows ConfirmarExclusao.
    var medicaoExcluir by remember { mutableStateOf<Measurement?>(null) }
    // True while the form for a new manual weighing is open.
    var mostrarRegistro by remember { mutableStateOf(false) }
    // Weighing being corrected; a non-null value opens RegistroManual pre-filled through
    // existente.
    var medicaoEditar by remember { mutableStateOf<Measurement?>(null) }

    // Each dialog's onSave first forwards the values to the caller and then resets its own flag,
    // so the form closes only after the callback has run.
    if (mostrarRegistro) {
        RegistroManual(
            onCancel = { mostrarRegistro = false },
            onSave = { data, peso ->
                onAddManual(data, peso)
                mostrarRegistro = false
            },
        )
    }
    // The id comes from the captured atual, so the save is tied to the weighing chosen in the row
    // menu.
    medicaoEditar?.let { atual ->
        RegistroManual(
            onCancel = { medicaoEditar = null },
            onSave = { data, peso ->
                onEditar(atual.id, data, peso)
                medicaoEditar = null
            },
            existente = atual,
        )
    }

    // onDelete runs only from onConfirm; cancelling just clears the target without touching data.
    medicaoExcluir?.let { alvo ->
        ConfirmarExclusao(
            alvo = alvo,
            onCancel = { medicaoExcluir = null },
            onConfirm = {
                onDelete(alvo.id)
                medicaoExcluir = null
            },
        )
    }

    // Read on every recomposition, so the window slides with the clock. For example, period 0
    // keeps timestamps no older than agora − 2,592,000,000 ms.
    val agora = System.currentTimeMillis()
    // Long.MIN_VALUE makes the filter below keep every measurement for "Tudo", since any timestamp
    // is >= it.
    val inicio = when (periodo) {
        0 -> agora - 30 * DIA
        1 -> agora - 90 * DIA
        else -> Long.MIN_VALUE
    }
    // The list keeps the order of state.measurements; only the chart subset below is re-sorted by
    // time.
    val noPeriodo = state.measurements.filter { it.timestamp >= inicio }
    // Cartão e gráficos medem composição; pesagens sem ela não entram.
    val comComposicao = noPeriodo
        .filter { it.composition != null }
        .sortedBy { it.timestamp }

    LazyColumn(
        modifier = Modifier.fillMaxSize().background(FUNDO),
        contentPadding = PaddingValues(bottom = 24.dp),
    ) {
        item { AppBar("Histórico") }

        item {
            Box(Modifier.padding(horizontal = 16.dp)) {
                Segmentado(
                    opcoes = listOf("Mês", "3 meses", "Tudo"),
                    escolhida = periodo,
                    onEscolher = { periodo = it },
                    altura = 32,
                )
            }
        }

        item {
            Box(Modifier.padding(start = 16.dp, top = 14.dp, end = 16.dp)) {
                // The chart receives only weighings with composition, ordered oldest to newest, so
                // its first and last points are the ends of the period.
                CartaoGrafico(comComposicao, state.tipoGrafico, onTipoGrafico)
            }
        }

        item {
            Row(
                Modifier
                    .fillMaxWidth()
                    .padding(start = 20.dp, top = 14.dp, end = 12.dp, bottom = 4.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The count comes from noPeriodo, so it includes weighings without composition
                // that the chart leaves out.
                Rotulo(
                    when (noPeriodo.size) {
                        0 -> "Nenhuma pesagem"
                        1 -> "1 pesagem"
                        else -> "${noPeriodo.size} pesagens"
                    },
                )
                TextButton(onClick = { mostrarRegistro = true }) {
                    Text("+ adicionar", color = ACENTO_ESCURO, fontSize = 13.sp)
                }
            }
        }
        // All rows go into one lazy item so that Grupo wraps the whole list; the rows themselves
        // are not composed lazily.
        if (noPeriodo.isNotEmpty()) {
            item {
                Box(Modifier.padding(horizontal = 16.dp)) {
                    Grupo {
                        noPeriodo.forEachIndexed { i, m ->
                            LinhaPesagem(
                                m,
                                onEditar = { medicaoEditar = m },
                                onDelete = { medicaoExcluir = m },
                            )
                            // Separators go only between rows, never after the last one.
                            if (i < noPeriodo.lastIndex) Separador(66)
                        }
                    }
                }
            }
        }
    }
}

@Composable
private fun CartaoGrafico(
    pontos: List<Measurement>,
    tipo: TipoGrafico,
    onTipo: (TipoGrafico) -> Unit,
) {
    Cartao {
        Text(
            text = if (tipo == TipoGrafico.BARRAS) "Do que o seu peso é feito" else "Peso, gordura e músculo",
            color = TINTA,
            fontSize = 17.sp,
            fontWeight = FontWeight.SemiBold,
            letterSpacing = (-0.3).sp,
        )
        Spacer(Modifier.height(10.dp))
        Segmentado(
            opcoes = listOf("Barras", "Linhas"),
            escolhida = if (tipo == TipoGrafico.BARRAS) 0 else 1,
            onEscolher = { i ->
                onTipo(if (i == 0) TipoGrafico.BARRAS else TipoGrafico.LINHAS)
            },
            altura = 30,
        )

        // Returning early from the Cartao lambda skips the chart and Saldo, which call max(),
        // min(), first() and last() and would throw on an empty list.
        if (pontos.isEmpty()) {
            Spacer(Modifier.height(12.dp))
            Text(
                text = "Nenhuma pesagem com composição corporal neste período." +
                    " Suba na balança com os pés descalços para medir" +
                    " gordura e músculo.",
                color = TINTA_FRACA,
                fontSize = 14.sp,
                lineHeight = 20.sp,
            )
            return@Cartao
        }

        Spacer(Modifier.height(14.dp))
        if (tipo == TipoGrafico.BARRAS) Barras(pontos) else Linhas(pontos)
        Spacer(Modifier.height(14.dp))
        Separador(0)
        Spacer(Modifier.height(12.dp))
        // Saldo compares the first and last points of the sorted list, giving the net change
        // across the period.
        Saldo(pontos)
    }
}

// Barras: uma por pesagem, a altura é o peso e a cor divide a altura.
@Composable
private fun Barras(pontos: List<Measurement>) {
    // Área de plotagem com folga, alinhada a degrau de 5 kg.
    val pesos = pontos.map { it.weightKg }
    // The margin is 15% of the weight spread, but at least 0.5 kg, and the bounds are rounded out
    // to multiples of 5. For weights 80.0–84.0 this gives folga 0.6, min floor(79.4 / 5) × 5 = 75,
    // max ceil(84.6 / 5) × 5 = 85 and faixa 10.
    val folga = ((pesos.max() - pesos.min()) * 0.15).coerceAtLeast(0.5)
    val min = floor((pesos.min() - folga) / 5.0) * 5.0
    val max = ceil((pesos.max() + folga) / 5.0) * 5.0
    // Keeps the divisor used for each bar height positive.
    val faixa = (max - min).coerceAtLeast(0.1)
    // Espaço pro rótulo de cada peso. Com muitas barras vira ruído.
    val mostrarPesos = pontos.size <= 8

    // Legenda das duas cores.
    Row(
        horizontalArrangement = Arrangement.spacedBy(16.dp),
        verticalAlignment = Alignment.Top,
    ) {
        Legenda(cor = SERIE_GORDURA, texto = "Gordura")
        Legenda(cor = SERIE_MUSCULO, texto = "Massa magra")
    }

    Spacer(Modifier.height(12.dp))
    Row(
        Modifier.fillMaxWidth().height(190.dp),
        verticalAlignment = Alignment.Top,
    ) {
        Column(
            Modifier.height(190.dp).padding(end = 8.dp),
            verticalArrangement = Arrangement.SpaceBetween,
            horizontalAlignment = Alignment.End,
        ) {
            // SpaceBetween puts max at the top, the midpoint in the middle and min at the bottom;
            // the example above reads 85, 80 and 75.
            Text(max.fmt(0), color = TINTA_FRACA, fontSize = 10.sp)
            Text(((min + max) / 2.0).fmt(0), color = TINTA_FRACA, fontSize = 10.sp)
            Text(min.fmt(0), color = TINTA_FRACA, fontSize = 10.sp)
        }
        // Barras lado a lado, cada uma com o peso. Altura = peso, e a cor
        // divide a altura na proporção gordura/músculo.
        Row(
            Modifier.weight(1f).fillMaxSize(),
            horizontalArrangement = Arrangement.spacedBy(if (pontos.size > 10) 2.dp else 6.dp),
            verticalAlignment = Alignment.Bottom,
        ) {
            pontos.forEach { m ->
                val gordura = m.composition!!.fatMassKg
                // Fraction of the plot height taken by this bar, clamped so even the lightest bar
                // stays visible. With min 75 and faixa 10, a weight of 82 kg gives 0.7.
                val alturaBarra = (((m.weightKg - min) / faixa).toFloat()).coerceIn(0.04f, 1f)
                // A cor divide a proporção, não o peso em kg.
                val proporcaoGordura = (gordura / m.weightKg).toFloat().coerceIn(0.02f, 0.98f)
                // The top spacer takes weight 1 − alturaBarra and the bar takes alturaBarra of
                // whatever height the fixed-size label leaves. The 0.0001 floor stops a
                // full-height bar from giving the spacer a weight of zero.
                Column(
                    Modifier.weight(1f).fillMaxSize(),
                    verticalArrangement = Arrangement.Bottom,
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    // Espaço acima da barra.
                    Spacer(Modifier.weight((1f - alturaBarra).coerceAtLeast(0.0001f)))
                    // O rótulo do peso só quando há poucas barras.
                    if (mostrarPesos) {
                        // The label sits outside the weighted children, so its height is
                        // subtracted before the spacer and the bar share the rest.
                        Text(
                            text = m.weightKg.fmt(1),
                            color = TINTA_MEDIA,
                            fontSize = 10.sp,
                            fontWeight = FontWeight.Medium,
                        )
                        Spacer(Modifier.height(3.dp))
                    }
                    Column(
                        Modifier.fillMaxWidth().weight(alturaBarra),
                        verticalArrangement = Arrangement.Top,
                        horizontalAlignment = Alignment.Start,
                    ) {
                        // Gordura no topo, massa magra embaixo.
                        Spacer(
                            Modifier
                                .fillMaxWidth()
                                .weight(proporcaoGordura)
                                .background(
                                    SERIE_GORDURA,
                                    RoundedCornerShape(topStart = 5.dp, topEnd = 5.dp),
                                ),
                        )
                        // A 1 dp gap separates the fat segment from the lean segment.
                        Spacer(Modifier.height(1.dp))
                        Spacer(
                            Modifier
                                .fillMaxWidth()
                                .weight(1f - proporcaoGordura)
                                .background(SERIE_MUSCULO),
                        )
                    }
                }
            }
        }
    }

    Spacer(Modifier.height(6.dp))
    // Dates go below the bars, shifted right by the start padding so they line up with the plot
    // rather than with the value labels.
    EixoDatas(pontos, indentar = 34)
}

// Linhas: três gráficos empilhados, um por série, cada um na sua escala.
@Composable
private fun Linhas(pontos: List<Measurement>) {
    // A line needs two points, so a single weighing gets only an explanatory text.
    if (pontos.size < 2) {
        Text(
            text = "Só uma pesagem neste período."
                + " As linhas aparecem a partir da segunda.",
            color = TINTA_FRACA,
            fontSize = 14.sp,
            lineHeight = 20.sp,
        )
        return
    }

    Text(
        text = "Cada linha tem a sua própria escala, para uma pequena"
            + " mudança aparecer.",
        color = TINTA_FRACA,
        fontSize = 13.sp,
        lineHeight = 18.sp,
    )
    Spacer(Modifier.height(16.dp))

    // Each series becomes (timestamp, value) pairs. bomSeCair tells MiniGrafico whether a falling
    // value counts as good. The composition!! calls rely on the caller passing only weighings with
    // composition.
    MiniGrafico(
        nome = "Peso",
        cor = SERIE_PESO,
        pontos = pontos.map { it.timestamp to it.weightKg },
        unidade = "kg",
        bomSeCair = true,
        mostrarDatas = false,
    )
    DivisorEntreLinhas()
    MiniGrafico(
        nome = "Gordura",
        cor = SERIE_GORDURA,
        pontos = pontos.map { it.timestamp to it.composition!!.fatMassKg },
        unidade = "kg",
        bomSeCair = true,
        mostrarDatas = false,
    )
    DivisorEntreLinhas()
    MiniGrafico(
        nome = "Músculo",
        cor = SERIE_MUSCULO,
        pontos = pontos.map { it.timestamp to it.composition!!.skeletalMuscleKg },
        unidade = "kg",
        bomSeCair = false,
        mostrarDatas = false,
    )

    Spacer(Modifier.height(8.dp))
    // The indent differs from the bar chart's 34 to match this layout's left margin.
    EixoDatas(pontos, indentar = 42)
}

@Composable
private fun DivisorEntreLinhas() {
    Spacer(Modifier.height(16.dp))
    Separador(0)
    Spacer(Modifier.height(16.dp))
}

// Primeira e última pesagem do período, encostadas nas bordas do gráfico.
@Composable
private fun EixoDatas(pontos: List<Measurement>, indentar: Int) {
    Row(
        Modifier.fillMaxWidth().padding(start = indentar.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.Top,
    ) {
        // The caller's sort makes first() the oldest date. With one point only that date is shown,
        // because a second copy would repeat it.
        Text(pontos.first().timestamp.asShortDate(), color = TINTA_FRACA, fontSize = 10.sp)
        if (pontos.size > 1) {
            Text(pontos.last().timestamp.asShortDate(), color = TINTA_FRACA, fontSize = 10.sp)
        }
    }
}

@Composable
private fun Saldo(pontos: List<Measurement>) {
    // Only the two endpoints matter here; intermediate weighings do not affect the balance.
    val primeira = pontos.first()
    val ultima = pontos.last()
    // Delta is last minus first. For example, 84.0 → 82.5 gives −1.5 kg, which shows as good for
    // weight.
    LinhaSaldo("Peso", ultima.weightKg - primeira.weightKg, bomSeCair = true, destaque = true)
    Spacer(Modifier.height(5.dp))
    LinhaSaldo(
        rotulo = "Gordura",
        delta = ultima.composition!!.fatMassKg - primeira.composition!!.fatMassKg,
        bomSeCair = true,
    )
    Spacer(Modifier.height(5.dp))
    LinhaSaldo(
        rotulo = "Músculo esquelético",
        delta = ultima.composition!!.skeletalMuscleKg - primeira.composition!!.skeletalMuscleKg,
        bomSeCair = false,
    )
}

@Composable
private fun LinhaSaldo(
    rotulo: String,
    delta: Double,
    bomSeCair: Boolean,
    destaque: Boolean = false,
) {
    // A zero change is red for the falling-is-good series and green for muscle. For example, delta
    // 0.0 with bomSeCair true gives bom false and VERMELHO.
    val bom = if (bomSeCair) delta < 0 else delta >= 0
    Row(
        Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.Top,
    ) {
        Text(
            rotulo,
            color = if (destaque) TINTA else TINTA_MEDIA,
            fontSize = if (destaque) 16.sp else 15.sp,
            fontWeight = if (destaque) FontWeight.Medium else FontWeight.Normal,
        )
        Text(
            "${delta.fmtSigned(2)} kg",
            color = if (bom) VERDE else VERMELHO,
            fontSize = if (destaque) 16.sp else 15.sp,
            fontWeight = FontWeight.SemiBold,
        )
    }
}

// Uma pesagem da lista: o quadrado mostra o dia e o mês.
@Composable
fun LinhaPesagem(
    m: Measurement,
    onEditar: () -> Unit,
    onDelete: () -> Unit,
) {
    // Each row remembers its own menu state, so opening one row's menu leaves the others closed.
    var menuAberto by remember { mutableStateOf(false) }

    Row(
        Modifier.fillMaxWidth().padding(start = 16.dp, top = 10.dp, end = 6.dp, bottom = 10.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Surface(
            modifier = Modifier.size(38.dp),
            shape = RoundedCornerShape(12.dp),
            color = FUNDO,
        ) {
            Column(
                Modifier.fillMaxSize(),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.Center,
            ) {
                Text(
                    m.timestamp.asDayNumber(),
                    color = TINTA,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.Bold,
                    lineHeight = 15.sp,
                )
                Text(
                    m.timestamp.asMonthShort().uppercase(),
                    color = TINTA_FRACA,
                    fontSize = 9.sp,
                    fontWeight = FontWeight.Medium,
                    textAlign = TextAlign.Center,
                    lineHeight = 11.sp,
                )
            }
        }

        Column(Modifier.weight(1f)) {
            Text(
                "${m.weightKg.fmt(2)} kg",
                color = TINTA,
                fontSize = 16.sp,
                fontWeight = FontWeight.SemiBold,
                letterSpacing = (-0.3).sp,
            )
            Spacer(Modifier.height(1.dp))
            // The subtitle is the time, then the fat mass when composition exists. The manual tag
            // appears only when there is no composition. The import tag is appended in every case
            // where importado is set, since it sits outside the parenthesised elvis.
            Text(
                m.timestamp.asTime() +
                    (m.composition?.let {
                        " · ${it.fatMassKg.fmt(2)} kg de gordura"
                    } ?: if (m.manual) " · à mão" else "") +
                    if (m.importado) " · do OKOK" else "",
                color = TINTA_FRACA,
                fontSize = 13.sp,
            )
        }

        // Três pontinhos: editar e excluir ficam num menu.
        Box {
            // The icon is shrunk to 18 dp inside the button, and its description names the weight
            // so each row's button can be told apart.
            IconButton(onClick = { menuAberto = true }) {
                Icon(
                    imageVector = Icons.Filled.MoreVert,
                    contentDescription = "Ações da pesagem de ${m.weightKg.fmt(2)} kg",
                    modifier = Modifier.size(18.dp),
                    tint = TINTA_FRACA,
                )
            }
            // Anchored inside the Box, so the menu opens at the three-dot button; tapping outside
            // closes it through onDismissRequest.
            DropdownMenu(
                expanded = menuAberto,
                onDismissRequest = { menuAberto = false },
            ) {
                // Each item closes the menu before calling back, so the menu is already closed
                // when the edit or delete dialog opens.
                DropdownMenuItem(
                    text = { Text("Corrigir o peso") },
                    onClick = { menuAberto = false; onEditar() },
                )
                DropdownMenuItem(
                    text = { Text("Apagar", color = VERMELHO) },
                    onClick = { menuAberto = false; onDelete() },
                )
            }
        }

    }
}
