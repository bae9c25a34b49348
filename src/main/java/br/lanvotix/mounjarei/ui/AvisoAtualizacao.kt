/*
 * Shows an app-update notice as a full-width banner, driven by an EstadoAtualizacao value.
 * AvisoAtualizacao turns each state into a title, supporting text, action label and callbacks,
 * then hands them to Tarja, which lays out the icon, the text column, an optional progress bar, an
 * action button and a close button. The caller supplies every callback and the precisaAutorizar
 * flag, so the banner itself holds no state and only reflects what it is given.
 */
package br.lanvotix.mounjarei.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.FileDownload
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import br.lanvotix.mounjarei.atualizacao.EstadoAtualizacao

/**
 * Aviso de atualização como uma tarja.
 *
 * Aparece em três momentos: a descoberta, o download em curso (mostra o progresso)
 * e o pronto para instalar (ou para autorizar a instalação).
 */
@Composable
internal fun AvisoAtualizacao(
    estado: EstadoAtualizacao,
    onBaixar: () -> Unit,
    onInstalar: () -> Unit,
    onAutorizar: () -> Unit,
    onDispensar: () -> Unit,
    precisaAutorizar: Boolean,
) {
    // States other than Baixando, Disponivel and Pronta fall into else and draw nothing, so the
    // banner disappears. Baixando passes no action and no onDispensar, so while downloading only
    // the title and progress bar appear, with no buttons.
    when (estado) {
        is EstadoAtualizacao.Baixando -> Tarja(
            titulo = "Baixando a versão ${estado.versao.versionName}…",
            progresso = estado.progresso,
        )
        is EstadoAtualizacao.Disponivel -> Tarja(
            titulo = "Versão ${estado.versao.versionName} disponível",
            apoio = estado.versao.notas,
            acao = "Baixar",
            onAcao = onBaixar,
            onDispensar = onDispensar,
        )
        is EstadoAtualizacao.Pronta -> if (precisaAutorizar) {
            // When the caller reports that install permission is still missing, the button calls
            // onAutorizar rather than onInstalar; once that flag turns false, the same Pronta
            // state switches to the install branch below.
            Tarja(
                titulo = "Versão ${estado.versao.versionName} baixada",
                apoio = "O Android precisa da sua autorização para instalar aplicativos vindos daqui. É uma vez só.",
                acao = "Autorizar",
                onAcao = onAutorizar,
                onDispensar = onDispensar,
            )
        } else {
            // Permission is already granted, so the action goes straight to onInstalar.
            Tarja(
                titulo = "Versão ${estado.versao.versionName} pronta",
                apoio = "Seus dados continuam onde estão.",
                acao = "Instalar",
                onAcao = onInstalar,
                onDispensar = onDispensar,
            )
        }
        else -> Unit
    }
}

/**
 * Uma tarja com o ícone, o título, um texto de apoio, o progresso opcional, uma ação e o botão
 * de dispensar.
 */
@Composable
private fun Tarja(
    titulo: String,
    apoio: String? = null,
    acao: String? = null,
    progresso: Float? = null,
    onAcao: (() -> Unit)? = null,
    onDispensar: (() -> Unit)? = null,
) {
    // The banner fills with ACENTO, and every foreground element uses CARTAO, at full or reduced
    // alpha, for contrast.
    Surface(modifier = Modifier.fillMaxWidth(), color = ACENTO) {
        // spacedBy puts 12dp between the icon, the text column, the action button and the close
        // button, whichever of them are present.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(start = 16.dp, top = 12.dp, end = 8.dp, bottom = 12.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // A null contentDescription keeps accessibility services from announcing this
            // decorative icon; the title text carries the meaning.
            Icon(
                imageVector = Icons.Outlined.FileDownload,
                contentDescription = null,
                modifier = Modifier.size(20.dp),
                tint = CARTAO,
            )
            // weight(1f) gives the text column all the leftover width, so the button and close
            // icon keep their natural size and long text wraps instead.
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    text = titulo,
                    color = CARTAO,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.SemiBold,
                )
                // When apoio is null, both the spacer and the text are skipped, so no empty gap is
                // left under the title.
                if (apoio != null) {
                    Spacer(Modifier.height(2.dp))
                    Text(
                        text = apoio,
                        color = CARTAO.copy(alpha = 0.85f),
                        fontSize = 12.sp,
                        lineHeight = 16.sp,
                    )
                }
                if (progresso != null) {
                    Spacer(Modifier.height(8.dp))
                    // The lambda reads progresso as a fraction from 0 to 1; for example, 0.4f
                    // fills 40% of the track.
                    LinearProgressIndicator(
                        progress = { progresso },
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(4.dp),
                        color = CARTAO,
                        trackColor = CARTAO.copy(alpha = 0.3f),
                    )
                }
            }
            // The button appears only when both the label and the callback are given; either one
            // alone shows nothing.
            if (acao != null && onAcao != null) {
                Surface(
                    modifier = Modifier.padding(start = 4.dp),
                    shape = RoundedCornerShape(9.dp),
                    color = CARTAO,
                ) {
                    // clickable sits before padding, so the whole 14dp by 8dp padded area responds
                    // to taps, not just the text.
                    Box(
                        modifier = Modifier
                            .clickable(onClick = onAcao)
                            .padding(horizontal = 14.dp, vertical = 8.dp),
                    ) {
                        // The colours are inverted here: ACENTO text on a CARTAO surface, so the
                        // button stands out from the banner.
                        Text(
                            text = acao,
                            color = ACENTO,
                            fontSize = 13.sp,
                            fontWeight = FontWeight.SemiBold,
                        )
                    }
                }
            }
            if (onDispensar != null) {
                IconButton(onClick = onDispensar, modifier = Modifier.size(32.dp), content = closeIconLambda)
            }
        }
    }
}

/**
 * A top-level value keeps one lambda instance for every banner. "Dispensar" is the description
 * read aloud by accessibility services.
 */
private val closeIconLambda: @Composable () -> Unit = {
    Icon(
        Icons.Outlined.Close,
        "Dispensar",
        modifier = Modifier.size(16.dp),
        tint = CARTAO.copy(alpha = 0.8f),
    )
}
