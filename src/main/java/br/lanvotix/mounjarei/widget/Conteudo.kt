package br.lanvotix.mounjarei.widget

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.glance.GlanceModifier
import androidx.glance.action.ActionParameters
import androidx.glance.action.actionParametersOf
import androidx.glance.action.actionStartActivity
import androidx.glance.action.clickable
import androidx.glance.appwidget.cornerRadius
import androidx.glance.background
import androidx.glance.layout.Alignment
import androidx.glance.layout.Box
import androidx.glance.layout.Column
import androidx.glance.layout.Row
import androidx.glance.layout.Spacer
import androidx.glance.layout.fillMaxSize
import androidx.glance.layout.fillMaxWidth
import androidx.glance.layout.height
import androidx.glance.layout.padding
import androidx.glance.text.FontWeight
import androidx.glance.text.Text
import androidx.glance.text.TextStyle
import androidx.glance.unit.ColorProvider
import br.lanvotix.mounjarei.MainActivity
import br.lanvotix.mounjarei.R
import br.lanvotix.mounjarei.data.ResumoDoPeso
import java.text.SimpleDateFormat
import java.util.Locale

// As cores do widget também são "providers": o Glance avalia na hora de
// pintar e escolhe o valor certo para o modo claro/escuro. Centralizar aqui
// evita repetir `ColorProvider(...)` em cada linha do conteúdo.
private val fundo = ColorProvider(R.color.widget_fundo)
private val tinta = ColorProvider(R.color.widget_tinta)
private val tintaFraca = ColorProvider(R.color.widget_tinta_fraca)
private val verde = ColorProvider(R.color.widget_verde)
private val gordura = ColorProvider(R.color.widget_gordura)
private val musculo = ColorProvider(R.color.widget_musculo)
private val acento = ColorProvider(R.color.widget_acento)
private val tintaDoAcento = ColorProvider(R.color.widget_tinta_do_acento)

// Chave enviada, como `true`, ao abrir o app pelo botão "Pesar agora".
private val chavePesar = ActionParameters.Key<Boolean>(MainActivity.EXTRA_PESAR)

/**
 * Day and month only, with no year: the fifth of March shows as "05/03".
 */
private val formatador = SimpleDateFormat("dd/MM", Locale("pt", "BR"))

/**
 * Conteúdo do widget: uma coluna cheia-tela com a área de leitura (topo) e,
 * embaixo, um botão "Pesar agora".
 */
@Composable
fun Conteudo(peso: ResumoDoPeso?) {
    // Coluna cheia-tela: área de leitura em cima (ocupa o espaço livre) e o
    // botão fixo embaixo. `fillMaxSize` aproveita o tamanho que o usuário
    // deu ao widget.
    Column(
        modifier = GlanceModifier
            .fillMaxSize()
            .background(fundo)
            .cornerRadius(20.dp)
            .padding(14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Área de leitura — ocupa o espaço livre (`defaultWeight`). Toda ela,
        // exceto o botão, abre o app ao tocar.
        Column(
            modifier = GlanceModifier
                .defaultWeight()
                .clickable(actionStartActivity<MainActivity>()),
        ) {
            // A null summary shows a fixed empty-state message instead of numbers, and the area
            // still opens the app on tap.
            if (peso == null) {
                Text(
                    text = "Nenhuma pesagem ainda",
                    style = TextStyle(color = tinta, fontSize = 15.sp, fontWeight = FontWeight.Medium),
                )
                Spacer(GlanceModifier.height(2.dp))
                Text(
                    text = "Suba na balança para começar",
                    style = TextStyle(color = tintaFraca, fontSize = 12.sp),
                )
            } else {
                // Only a positive loss counts. Null, zero or a gain falls back to showing the
                // current weight as the headline.
                val perda = peso.perdaKg
                Text(
                    text = if (perda != null && perda > 0) "Você já perdeu" else "Seu peso",
                    style = TextStyle(color = tintaFraca, fontSize = 11.sp, fontWeight = FontWeight.Medium),
                )
                Spacer(GlanceModifier.height(2.dp))
                Text(
                    text = if (perda != null && perda > 0) "${formatarDecimal(perda, 2)} kg" else "${formatarDecimal(peso.pesoAtualKg, 2)} kg",
                    style = TextStyle(
                        color = if (perda != null && perda > 0) verde else tinta,
                        fontSize = 28.sp,
                        fontWeight = FontWeight.Bold,
                    ),
                )
                // The current weight and its date appear as a subtitle only when the headline is
                // the loss. Otherwise the headline already is the current weight.
                if (perda != null && perda > 0) {
                    Text(
                        text = "${formatarDecimal(peso.pesoAtualKg, 2)} kg em ${formatador.format(peso.quando)}",
                        style = TextStyle(color = tintaFraca, fontSize = 12.sp),
                    )
                }
                // Composição corporal, quando houver fração de gordura — fica
                // logo abaixo do peso, no estilo "XX% gordura · YY% músculo".
                val g = peso.fracaoGordura
                if (g != null) {
                    // toInt truncates, and muscle is just the remainder, so the two always add to
                    // 100: a fraction of 0.237 gives 23% fat and 77% muscle.
                    val gPct = (g * 100).toInt()
                    val mPct = 100 - gPct
                    Spacer(GlanceModifier.height(4.dp))
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text(
                            text = "$gPct% gordura",
                            style = TextStyle(color = gordura, fontSize = 12.sp, fontWeight = FontWeight.Medium),
                        )
                        Text(
                            text = "  ·  ",
                            style = TextStyle(color = tintaFraca, fontSize = 12.sp),
                        )
                        Text(
                            text = "$mPct% músculo",
                            style = TextStyle(color = musculo, fontSize = 12.sp, fontWeight = FontWeight.Medium),
                        )
                    }
                }
            }
        }

        // Keeps the button apart from the reading area, which takes all the remaining height.
        Spacer(GlanceModifier.height(10.dp))

        // Botão fixo "Pesar agora" — abre o app com `chavePesar` valendo true.
        BotaoPesar()
    }
}

@Composable
private fun BotaoPesar() {
    // Unlike the reading area, this click sends chavePesar as true, so the two taps open
    // MainActivity with different parameters.
    Box(
        modifier = GlanceModifier
            .fillMaxWidth()
            .height(38.dp)
            .cornerRadius(12.dp)
            .background(acento)
            .clickable(
                actionStartActivity<MainActivity>(
                    actionParametersOf(chavePesar to true),
                ),
            ),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            text = "Pesar agora",
            style = TextStyle(color = tintaDoAcento, fontSize = 14.sp, fontWeight = FontWeight.Bold),
        )
    }
}

/**
 * Uses the pt-BR locale, so the decimal separator is a comma: formatarDecimal(72.456, 2) gives "72,46".
 */
private fun formatarDecimal(valor: Double, casas: Int): String =
    String.format(Locale("pt", "BR"), "%.${casas}f", valor)
