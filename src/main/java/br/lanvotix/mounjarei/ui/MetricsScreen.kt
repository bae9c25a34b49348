/*
 * Renders the metrics screen as one scrolling column. It first shows body composition from the
 * latest weighing in state, then the tape measurements in medidas as trend charts and a list of
 * entries. The screen holds only UI state: whether the new-entry form is open, which Medida is
 * being edited and which is waiting for delete confirmation. Saves, edits and deletes are passed
 * up through onRegistrarMedida, onEditarMedida and onExcluirMedida, and the form or dialog is
 * closed right after the callback runs. LinhaMedida draws one list row and reports edit or delete
 * through lambdas that set that state.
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
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import br.lanvotix.mounjarei.data.Medida
import br.lanvotix.mounjarei.data.TipoMedida

/**
 * The composition blocks depend on composicao being non-null, but the Medidas section is drawn in
 * every case. A user with no weighings can therefore still record measurements.
 */
@Composable
fun MetricsScreen(
    state: ScaleUiState,
    medidas: MedidaUiState,
    onRegistrarMedida: (Medida) -> Unit,
    onEditarMedida: (Medida) -> Unit,
    onExcluirMedida: (Long) -> Unit,
) {
    val latest = state.latest
    val composicao = latest?.composition
    // These are three independent pieces of dialog state, remembered across recompositions. The
    // creation form is open while showRegistro is true, the edit form while medidaEditada is
    // non-null, and the delete dialog while medidaExcluir is non-null.
    var showRegistro by remember { mutableStateOf(false) }
    var medidaEditada by remember { mutableStateOf<Medida?>(null) }
    var medidaExcluir by remember { mutableStateOf<Medida?>(null) }

    // The flag is cleared on cancel and also after the save callback, so a single save closes the
    // form.
    if (showRegistro) {
        // The same form serves both new entries and edits. With no existente it creates, and with
        // existente it edits that measurement.
        RegistroMedida(
            onCancel = { showRegistro = false },
            onSave = {
                onRegistrarMedida(it)
                showRegistro = false
            },
        )
    }

    // In edit mode the held Medida is passed as existente, and whatever the form saves goes to
    // onEditarMedida. Clearing medidaEditada then removes the form.
    medidaEditada?.let { medida ->
        RegistroMedida(
            onCancel = { medidaEditada = null },
            onSave = {
                onEditarMedida(it)
                medidaEditada = null
            },
            existente = medida,
        )
    }
    // Only the confirm button calls onExcluirMedida, with the id of the held Medida. Dismissing
    // the dialog or tapping cancel just clears medidaExcluir, so nothing is deleted.
    medidaExcluir?.let { medida ->
        AlertDialog(
            onDismissRequest = { medidaExcluir = null },
            title = ComposableSingletonsMetricsScreen.tituloExcluir,
            text = {
                Text("As medidas de ${medida.timestamp.asDateTime()}. Não dá para desfazer.")
            },
            confirmButton = {
                TextButton(
                    onClick = {
                        onExcluirMedida(medida.id)
                        medidaExcluir = null
                    },
                    colors = ButtonDefaults.textButtonColors(
                        contentColor = VERMELHO,
                    ),
                    content = ComposableSingletonsMetricsScreen.botaoExcluir,
                )
            },
            dismissButton = {
                TextButton(onClick = { medidaExcluir = null }, content = ComposableSingletonsMetricsScreen.botaoCancelar)
            },
        )
    }

    // The dialogs above are emitted before this list but appear as windows over it. Each item
    // below holds a whole block, so the composition rows and the measurement rows are laid out
    // eagerly inside a single item rather than as one lazy item per row.
    LazyColumn(
        modifier = Modifier
            .fillMaxSize()
            .background(FUNDO),
        contentPadding = PaddingValues(bottom = 24.dp),
    ) {
        item {
            Column(Modifier.padding(start = 20.dp, end = 20.dp, top = 22.dp, bottom = 4.dp)) {
                // Falls back to "Sem pesagem" when there is no latest weighing at all.
                Rotulo(latest?.timestamp?.asWhen() ?: "Sem pesagem")
                Spacer(Modifier.height(3.dp))
                Text("Métricas", style = MaterialTheme.typography.headlineLarge)
            }
        }
        // Two empty cases share one card. When latest is null there has been no weighing yet;
        // otherwise the weighing carried no composition, and the card shows the bioimpedance
        // explanation instead.
        if (composicao == null) {
            item {
                Box(Modifier.padding(16.dp)) {
                    Cartao {
                        Text(
                            "Nada para mostrar ainda",
                            color = TINTA,
                            fontSize = 17.sp,
                            fontWeight = FontWeight.SemiBold,
                        )
                        Spacer(Modifier.height(6.dp))
                        Text(
                            if (latest == null) {
                                "Faça a primeira pesagem para ver os números aqui."
                            } else {
                                "A última pesagem trouxe só o peso. A composição corporal precisa da medição de bioimpedância, com os pés descalços."
                            },
                            color = TINTA_FRACA,
                            fontSize = 14.sp,
                            lineHeight = 20.sp,
                        )
                    }
                }
            }
        } else {
            item(content = ComposableSingletonsMetricsScreen.rotuloComposicao)
            item {
                Box(Modifier.padding(horizontal = 16.dp)) {
                    Grupo {
                        // Percentages are formatted with fmt(1) and masses with fmt(2). The fat
                        // and lean rows pair the main value with its counterpart in the other
                        // unit.
                        ItemValor("Peso", "${composicao.weightKg.fmt(2)} kg")
                        Separador()
                        ItemValor(
                            "Gordura corporal",
                            "${composicao.bodyFatPercent.fmt(1)}%",
                            "${composicao.fatMassKg.fmt(2)} kg",
                        )
                        Separador()
                        ItemValor(
                            "Massa magra",
                            "${composicao.leanMassKg.fmt(2)} kg",
                            "${composicao.leanMassPercent.fmt(1)}%",
                        )
                        Separador()
                        ItemValor("Músculo esquelético", "${composicao.skeletalMuscleKg.fmt(2)} kg")
                        Separador()
                        ItemValor("Água", "${composicao.waterPercent.fmt(1)}%")
                        Separador()
                        ItemValor("Mineral ósseo", "${composicao.boneMineralKg.fmt(2)} kg")
                        Separador()
                        ItemValor("Proteína", "${composicao.proteinPercent.fmt(1)}%")
                    }
                }
            }
            item(content = ComposableSingletonsMetricsScreen.rotuloIndicadores)
            item {
                Box(Modifier.padding(horizontal = 16.dp)) {
                    Grupo {
                        // The optional rows keep the separators balanced. Visceral fat, when
                        // present, puts its separator after itself because IMC always follows it.
                        // Standard weight puts its separator before itself because it is the last
                        // row.
                        composicao.visceralFatRating?.let {
                            ItemValor("Gordura visceral", it.fmt(1))
                            Separador()
                        }
                        ItemValor("IMC", composicao.bmi.fmt(1))
                        Separador()
                        ItemValor("Metabolismo basal", "${composicao.bmr} kcal/dia")
                        Separador()
                        ItemValor("Idade metabólica", "${composicao.metabolicAge} anos")
                        composicao.standardWeightKg?.let {
                            Separador()
                            ItemValor("Peso padrão para a altura", "${it.fmt(1)} kg")
                        }
                    }
                }
            }
            item(content = ComposableSingletonsMetricsScreen.rodape)
        }

        // A linha do tempo fica depois da composição. Número antes de gráfico.
        item {
            Row(
                Modifier
                    .fillMaxWidth()
                    .padding(start = 20.dp, end = 12.dp, top = 24.dp, bottom = 4.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.SpaceBetween,
            ) {
                Rotulo("Medidas")
                TextButton(onClick = { showRegistro = true }, content = ComposableSingletonsMetricsScreen.botaoNovaMedida)
            }
        }
        if (medidas.medidas.isEmpty()) {
            item(content = ComposableSingletonsMetricsScreen.cartaoIntroducao)
        } else {
            // Tendência primeiro. É a leitura que importa, e fica no topo em vez
            // de enterrada embaixo de uma lista.
            item {
                Box(Modifier.padding(horizontal = 16.dp)) {
                    Cartao {
                        // Draws one chart for each TipoMedida that has data, in enum order.
                        TipoMedida.entries.forEachIndexed { i, tipo ->
                            val serie = medidas.serie(tipo)
                            if (serie.isNotEmpty()) {
                                // A divider goes before a chart only if some earlier type already
                                // drew one, so there is never a leading divider. Example: with
                                // three types where only the second and third have data, the
                                // second (i = 1) finds no earlier series and gets no divider. The
                                // third (i = 2) finds the second non-empty and gets one.
                                if (TipoMedida.entries.take(i).any { medidas.serie(it).isNotEmpty() }) {
                                    Spacer(Modifier.height(16.dp))
                                    Separador(recuo = 0)
                                    Spacer(Modifier.height(16.dp))
                                }
                                // Every series uses the same accent colour and the unit cm, while
                                // bomSeCair comes from the type itself.
                                MiniGrafico(
                                    nome = tipo.rotulo,
                                    cor = ACENTO,
                                    pontos = serie,
                                    unidade = "cm",
                                    bomSeCair = tipo.bomSeCair,
                                )
                            }
                        }
                        // Relação cintura-quadril: só o número. Classificação não é com
                        // o app, é com quem acompanha o tratamento.
                        medidas.ultima?.relacaoCinturaQuadril?.let { cq ->
                            Spacer(Modifier.height(16.dp))
                            Separador(recuo = 0)
                            Spacer(Modifier.height(12.dp))
                            // This is reached only when the latest entry yields a ratio, and the
                            // value is printed with fmt(2).
                            ItemValor("Relação cintura-quadril", cq.fmt(2))
                            Spacer(Modifier.height(6.dp))
                            Text(
                                "A cintura dividida pelo quadril. O Mounjarei mostra o número e para por aí: classificar isso é conversa com quem acompanha o seu tratamento.",
                                color = TINTA_FRACA,
                                fontSize = 12.sp,
                                lineHeight = 17.sp,
                            )
                        }
                    }
                }
            }
            item {
                Box(Modifier.padding(start = 20.dp, end = 20.dp, top = 18.dp, bottom = 8.dp)) {
                    // Uses the singular for exactly one entry and the count with the plural
                    // otherwise, so three entries read "3 tomadas".
                    Rotulo(
                        if (medidas.medidas.size == 1) "1 tomada" else "${medidas.medidas.size} tomadas",
                    )
                }
            }
            item {
                Box(Modifier.padding(horizontal = 16.dp)) {
                    Grupo {
                        // Rows follow the order of medidas.medidas. Each row's lambdas capture
                        // that row's own Medida, so edit and delete act on the entry that was
                        // tapped.
                        medidas.medidas.forEachIndexed { i, medida ->
                            LinhaMedida(
                                medida = medida,
                                onEditar = { medidaEditada = medida },
                                onExcluir = { medidaExcluir = medida },
                            )
                            // Dividers go only between rows. With three entries, indices 0 and 1
                            // get one and the last (index 2) does not.
                            if (i < medidas.medidas.lastIndex) Separador(recuo = 16)
                        }
                    }
                }
            }
        }
    }
}

/**
 * Draws one list row, with the recorded values and the date on the left and an overflow menu on
 * the right. The menu flag expandido is remembered per row, so opening one row's menu leaves the
 * others closed.
 */
@Composable
private fun LinhaMedida(medida: Medida, onEditar: () -> Unit, onExcluir: () -> Unit) {
    // A linha mostra o que foi medido.
    var expandido by remember { mutableStateOf(false) }
    Row(
        Modifier
            .fillMaxWidth()
            .padding(start = 16.dp, end = 6.dp, top = 11.dp, bottom = 11.dp),
        verticalAlignment = Alignment.Top,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Column(Modifier.weight(1f)) {
            Text(
                TipoMedida.entries
                    .mapNotNull { tipo -> tipo.de(medida)?.let { "${tipo.rotulo} ${it.fmt(1)}" } }
                    .joinToString(" · "),
                color = TINTA,
                fontSize = 16.sp,
                fontWeight = FontWeight.SemiBold,
                letterSpacing = (-0.3).sp,
            )
            Spacer(Modifier.height(2.dp))
            // The secondary line shows when the entry was taken, in the same relative form used
            // for the screen header.
            Text(medida.timestamp.asWhen(), color = TINTA_FRACA, fontSize = 13.sp)
        }
        Box {
            IconButton(onClick = { expandido = true }) {
                Icon(
                    Icons.Filled.MoreVert,
                    "Ações das medidas de ${medida.timestamp.asShortDate()}",
                    tint = TINTA_FRACA,
                    modifier = Modifier.size(18.dp),
                )
            }
            // Dismissing the menu only closes it and calls neither callback.
            DropdownMenu(expanded = expandido, onDismissRequest = { expandido = false }) {
                DropdownMenuItem(
                    text = ComposableSingletonsMetricsScreen.itemEditar,
                    onClick = { expandido = false; onEditar() },
                )
                // Delete works the same way: the menu closes and onExcluir sets the entry for the
                // confirmation dialog rather than deleting it directly.
                DropdownMenuItem(
                    text = ComposableSingletonsMetricsScreen.itemExcluir,
                    onClick = { expandido = false; onExcluir() },
                )
            }
        }
    }
}
