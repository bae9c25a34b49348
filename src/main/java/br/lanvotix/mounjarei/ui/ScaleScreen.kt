/*
 * Renders the home screen as one LazyColumn whose cards appear only when the matching field of
 * ScaleUiState is set: the latest weighing, a profile warning, an error, the just-saved highlight,
 * the total change, two breakdowns and the weigh button, with a list of advertisements in
 * diagnostic mode. Every user action goes back to the caller through a callback, and the caller
 * owns the state. Apart from the list's own scroll state, the only remembered value is the
 * entrance Animatable in PesagemSalva. Whether it has already played is also kept by the caller,
 * through destaqueJaAnimou and onDestaqueAnimou. Aviso and Quebra are the card layouts the items
 * share.
 */
package br.lanvotix.mounjarei.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.tween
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
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.MonitorWeight
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import br.lanvotix.mounjarei.ble.Advertisement
import br.lanvotix.mounjarei.body.LossBreakdown
import br.lanvotix.mounjarei.data.Measurement

/** Tela inicial: a última pesagem, quanto já se perdeu e de onde saiu, e o botão de pesar. */
@Composable
fun ScaleScreen(
    state: ScaleUiState,
    destaqueJaAnimou: Boolean,
    onDestaqueAnimou: () -> Unit,
    onPesar: () -> Unit,
    onParar: () -> Unit,
    onDismissJustSaved: () -> Unit,
    onDismissError: () -> Unit,
    onAbrirPerfil: () -> Unit,
) {
    // Read once, so every line of the header comes from the same measurement. A null latest gives
    // "Sem pesagem", a dash and no unit.
    val latest = state.latest
    LazyColumn(
        modifier = Modifier.fillMaxSize().background(FUNDO),
        contentPadding = PaddingValues(bottom = 24.dp),
    ) {
        // The header is always the first item, whatever else the state holds.
        item {
            Column(Modifier.padding(start = 20.dp, top = 22.dp, end = 20.dp, bottom = 10.dp)) {
                Rotulo(latest?.timestamp?.asWhen() ?: "Sem pesagem")
                Spacer(Modifier.height(3.dp))
                Row(verticalAlignment = Alignment.Bottom) {
                    Text(latest?.weightKg?.fmt(2) ?: "—", style = MaterialTheme.typography.displayLarge, color = TINTA)
                    // The unit appears only beside a real weight, so the dash placeholder stands
                    // alone.
                    if (latest != null) Text(" kg", color = TINTA_FRACA, fontSize = 22.sp, modifier = Modifier.padding(bottom = 8.dp))
                }
            }
        }
        if (state.needsProfile) {
            item {
                Aviso(fundo = AMBAR_FUNDO) {
                    Text("Complete o seu perfil", color = AMBAR_TINTA, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
                    Text("Sexo, altura e idade entram no cálculo de gordura e músculo.", color = AMBAR_TINTA, fontSize = 13.sp)
                    TextButton(onClick = onAbrirPerfil) { Text("Preencher o perfil", color = AMBAR_TINTA) }
                }
            }
        }
        // The card stays until the state's error turns null. The button only calls onDismissError.
        state.error?.let { erro ->
            item {
                Aviso(fundo = AMBAR_FUNDO) {
                    Text(erro, color = AMBAR_TINTA, fontSize = 14.sp)
                    TextButton(onClick = onDismissError) { Text("Entendi", color = AMBAR_TINTA) }
                }
            }
        }
        state.justSaved?.let { salva ->
            item { PesagemSalva(salva, destaqueJaAnimou, onDestaqueAnimou, onDismissJustSaved) }
        }
        // A zero or positive value counts as a loss. A value of -1.234 shows "Você ganhou" in red,
        // with the absolute 1.234 passed to fmt(2).
        state.weightLostKg?.let { perda ->
            item {
                Box(Modifier.padding(start = 16.dp, top = 12.dp, end = 16.dp)) {
                    Cartao {
                        Rotulo(if (perda >= 0) "Você já perdeu" else "Você ganhou")
                        Spacer(Modifier.height(4.dp))
                        Text(
                            "${kotlin.math.abs(perda).fmt(2)} kg",
                            color = if (perda >= 0) VERDE else VERMELHO,
                            fontSize = 34.sp,
                            fontWeight = FontWeight.Bold,
                        )
                        // The absolute value is used here too, so only the label above tells a
                        // loss from a gain.
                        state.weightLostPercent?.let {
                            Text("${kotlin.math.abs(it).fmt(1)}% do peso inicial", color = TINTA_FRACA, fontSize = 14.sp)
                        }
                    }
                }
            }
        }
        // The extra slot of Quebra carries the amber tag, shown only when quebraEmOutroPeriodo is
        // set.
        state.sinceStart?.let { quebra ->
            item {
                Quebra("Desde o início", quebra) {
                    // A composição não cobre o mesmo período do peso: o total não se explica por ela.
                    if (state.quebraEmOutroPeriodo) {
                        Spacer(Modifier.height(8.dp))
                        Etiqueta("Entre as pesagens com composição", AMBAR_TINTA, AMBAR_FUNDO)
                    }
                }
            }
        }
        // The same card for the last interval, with nothing in its extra slot.
        state.sincePrevious?.let { quebra -> item { Quebra("Desde a pesagem anterior", quebra) {} } }
        item {
            Column(Modifier.padding(start = 16.dp, top = 18.dp, end = 16.dp)) {
                // Stop appears only when diagnostic mode and scanning are both on. In every other
                // case, including a scan outside diagnostic mode, the Pesar button is shown.
                if (state.diagnosticMode && state.scanning) {
                    BotaoSecundario("Parar a busca", null, onParar)
                } else {
                    BotaoPrincipal("Pesar", Icons.Outlined.MonitorWeight, onPesar)
                }
            }
        }
        if (state.diagnosticMode) {
            item {
                Box(Modifier.padding(start = 20.dp, top = 22.dp, end = 20.dp, bottom = 8.dp)) {
                    // The count is state.seen.size, the same list that the rows below draw.
                    Rotulo("Diagnóstico · ${state.seen.size} anúncios")
                }
            }
            // No key is given, so rows are told apart by their position in state.seen.
            items(state.seen) { adv ->
                Box(Modifier.padding(horizontal = 16.dp, vertical = 3.dp)) { LinhaDiagnostico(adv) }
            }
        }
    }
}

@Composable
private fun Aviso(fundo: androidx.compose.ui.graphics.Color, conteudo: @Composable () -> Unit) {
    Surface(
        modifier = Modifier.fillMaxWidth().padding(start = 16.dp, top = 12.dp, end = 16.dp),
        shape = RoundedCornerShape(16.dp),
        color = fundo,
    ) {
        Column(Modifier.padding(start = 16.dp, top = 12.dp, end = 8.dp)) { conteudo() }
    }
}

/** A pesagem que acabou de ser gravada, em destaque; o destaque entra animado uma vez só. */
@Composable
private fun PesagemSalva(m: Measurement, jaAnimou: Boolean, onAnimou: () -> Unit, onFechar: () -> Unit) {
    // Keyed by m.id, so each newly saved measurement gets a fresh Animatable. It starts at 1f when
    // the caller says it already played. That way, when the lazy item leaves composition and comes
    // back, it shows at full opacity instead of fading in again.
    val entrada = remember(m.id) { Animatable(if (jaAnimou) 1f else 0f) }
    // Fades 0 to 1 over 600 ms, then calls onAnimou so the caller flips the flag. If the item
    // leaves composition first, the coroutine is cancelled before onAnimou runs, so the fade plays
    // again from 0 next time.
    LaunchedEffect(m.id) {
        if (!jaAnimou) {
            entrada.animateTo(1f, tween(600))
            onAnimou()
        }
    }
    // The alpha covers the whole card, buttons included.
    Box(Modifier.alpha(entrada.value)) {
        Aviso(fundo = VERDE_FUNDO) {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                Etiqueta("Nova", VERDE_FUNDO, VERDE)
                Text("Pesagem salva: ${m.weightKg.fmt(2)} kg", color = TINTA, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
            }
            // With no composition, only the fallback line is shown in place of fat and muscle.
            m.composition?.let { c ->
                Text(
                    "${c.bodyFatPercent.fmt(1)}% de gordura · ${c.skeletalMuscleKg.fmt(2)} kg de músculo",
                    color = TINTA_MEDIA,
                    fontSize = 14.sp,
                )
            } ?: Text("Sem composição: só o peso foi medido.", color = TINTA_FRACA, fontSize = 13.sp)
            // OK only calls onFechar. The card disappears only when the state clears justSaved.
            TextButton(onClick = onFechar) { Text("OK", color = ACENTO_ESCURO) }
        }
    }
}

/** De onde saiu cada quilo: gordura e massa magra. */
@Composable
private fun Quebra(titulo: String, quebra: LossBreakdown, extra: @Composable () -> Unit) {
    // The loss fields are negated before fmtSigned, so a loss shows as a negative change. A
    // fatLostKg of 1.2 is passed as -1.2, and a gain as a positive number.
    Box(Modifier.padding(start = 16.dp, top = 12.dp, end = 16.dp)) {
        Cartao {
            Rotulo(titulo)
            Spacer(Modifier.height(8.dp))
            ItemValor("Peso", "${(-quebra.weightLostKg).fmtSigned(2)} kg")
            ItemValor("Gordura", "${(-quebra.fatLostKg).fmtSigned(2)} kg", cor = SERIE_GORDURA_TEXTO)
            ItemValor("Massa magra", "${(-quebra.leanLostKg).fmtSigned(2)} kg", cor = SERIE_MUSCULO)
            // The share line is omitted when fatShareOfLoss is null.
            quebra.fatShareOfLoss?.let {
                Text("${it.fmt(0)}% da perda veio de gordura.", color = TINTA_FRACA, fontSize = 13.sp)
            }
            // The caller's extra content is drawn last, inside the same card.
            extra()
        }
    }
}

/** Uma linha do modo diagnóstico: quem anunciou, os bytes e, se houver, a leitura da balança. */
@Composable
fun LinhaDiagnostico(adv: Advertisement) {
    Surface(Modifier.fillMaxWidth(), shape = RoundedCornerShape(12.dp), color = CARTAO) {
        Column(Modifier.padding(horizontal = 12.dp, vertical = 8.dp)) {
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
                // A missing name becomes "sem nome". The RSSI sits on the right of the same row.
                Text("${adv.name ?: "sem nome"} · ${adv.address}", color = TINTA, fontSize = 13.sp, fontWeight = FontWeight.Medium)
                Text("${adv.rssi} dBm", color = TINTA_FRACA, fontSize = 12.sp)
            }
            // An empty hex string is replaced by a note instead of a blank line.
            Text(adv.hex.ifEmpty { "sem dados de fabricante" }, color = TINTA_MEDIA, fontSize = 11.sp, fontFamily = FontFamily.Monospace)
            adv.reading?.let { r ->
                Spacer(Modifier.height(4.dp))
                // An empty weight display becomes a dash, and " · final" is appended only when
                // isFinal is true.
                Etiqueta(
                    "Balança ${r.variant} · ${r.weight.display.ifEmpty { "—" }} kg" + if (r.isFinal) " · final" else "",
                    ACENTO_ESCURO,
                    SEGMENTO_FUNDO,
                )
            }
        }
    }
}
