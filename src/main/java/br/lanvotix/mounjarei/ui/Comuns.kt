/*
 * Shared Compose building blocks for the screens: a title, section labels, card and group
 * surfaces, separators, label/value rows, primary and secondary buttons, a segmented selector,
 * small tags and legend dots, plus a text-field state helper. The container, row and button pieces
 * fill the available width and share the CARTAO surface color, so they line up when stacked in a
 * column. Only the last helper keeps state of its own: a remembered TextFieldValue kept in step
 * with an external String that selects all of its text when the field gains focus. Every other
 * value comes from the caller, and changes go back only through the lambdas passed in.
 */
package br.lanvotix.mounjarei.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusState
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Componentes compartilhados entre as telas.

// Título grande no topo de uma aba.
@Composable
fun AppBar(titulo: String) {
    Text(
        titulo,
        style = MaterialTheme.typography.headlineLarge,
        modifier = Modifier.padding(start = 20.dp, top = 22.dp, end = 20.dp, bottom = 10.dp)
    )
}

// Rótulo de seção: em maiúsculas, discreto.
@Composable
fun Rotulo(texto: String, modifier: Modifier = Modifier) {
    // Kotlin's uppercase() ignores the device locale, so callers can pass the label in any case
    // and get the same result on every device.
    Text(
        texto.uppercase(),
        style = estiloRotulo,
        modifier = modifier
    )
}

// Superfície de cartão: canto generoso, borda sutil, sem sombra pesada.
@Composable
fun Cartao(
    modifier: Modifier = Modifier,
    forma: RoundedCornerShape = RoundedCornerShape(22.dp),
    conteudo: @Composable ColumnScope.() -> Unit
) {
    // The caller's modifier is applied before fillMaxWidth, so outer padding the caller adds
    // insets the whole card. The 20.dp padding below only insets the content.
    Surface(
        modifier = modifier.fillMaxWidth(),
        shape = forma,
        color = CARTAO,
        shadowElevation = 1.dp
    ) {
        Column(
            modifier = Modifier.padding(20.dp),
            content = conteudo
        )
    }
}

// Agrupa linhas num cartão único, sem recuo interno.
@Composable
fun Grupo(
    modifier: Modifier = Modifier,
    conteudo: @Composable ColumnScope.() -> Unit
) {
    // Unlike Cartao, this has no inner padding. Rows such as ItemValor bring their own 16.dp
    // horizontal padding, which matches the default recuo of Separador so the divider starts under
    // the text.
    Surface(
        modifier = modifier.fillMaxWidth(),
        shape = RoundedCornerShape(16.dp),
        color = CARTAO,
        shadowElevation = 1.dp
    ) {
        Column(content = conteudo)
    }
}

// Divisória fina entre linhas de uma mesma superfície.
@Composable
fun Separador(recuo: Int = 16) {
    // Padding comes before background, so the first recuo dp stay uncolored and the line starts at
    // the text inset. recuo = 0 draws a full-width line, and Compose rejects negative padding.
    Spacer(
        Modifier
            .padding(start = recuo.dp)
            .fillMaxWidth()
            .height(1.dp)
            .background(SEPARADOR)
    )
}

// Linha de rótulo à esquerda e valor à direita.
@Composable
fun ItemValor(
    rotulo: String,
    valor: String,
    apoio: String? = null,
    cor: Color? = null
) {
    // SpaceBetween pins the label to the start and the value group to the end, however short
    // either text is.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 12.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(rotulo, color = TINTA, fontSize = 16.sp)
        // Bottom alignment makes the smaller 13.sp support text share the lower edge of the 16.sp
        // value rather than being centered against it.
        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Bottom
        ) {
            Text(
                valor,
                color = cor ?: TINTA,
                fontSize = 16.sp,
                fontWeight = FontWeight.SemiBold
            )
            if (apoio != null) {
                Text(apoio, color = TINTA_FRACA, fontSize = 13.sp)
            }
        }
    }
}

// Botão preenchido de ação principal.
@Composable
fun BotaoPrincipal(
    texto: String,
    icone: ImageVector?,
    onClick: () -> Unit,
    habilitado: Boolean = true,
    modifier: Modifier = Modifier
) {
    // Only the enabled colors are overridden, so when habilitado is false the button uses the
    // default disabled colors from ButtonDefaults and ignores clicks.
    Button(
        onClick = onClick,
        enabled = habilitado,
        shape = RoundedCornerShape(16.dp),
        colors = ButtonDefaults.buttonColors(
            containerColor = ACENTO,
            contentColor = CARTAO
        ),
        modifier = modifier
            .fillMaxWidth()
            .height(52.dp)
    ) {
        // With no icon, neither the icon nor the spacer is emitted, so the text stays centered on
        // its own. The icon has no content description because the text carries the meaning.
        if (icone != null) {
            Icon(icone, contentDescription = null, modifier = Modifier.size(19.dp))
            Spacer(Modifier.size(8.dp))
        }
        Text(texto, fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
    }
}

// Botão de contorno, para ações secundárias.
@Composable
fun BotaoSecundario(
    texto: String,
    icone: ImageVector?,
    onClick: () -> Unit,
    modifier: Modifier = Modifier
) {
    // There is no enabled parameter here, so this button is always clickable.
    OutlinedButton(
        onClick = onClick,
        shape = RoundedCornerShape(15.dp),
        border = BorderStroke(1.dp, CAMPO_BORDA),
        colors = ButtonDefaults.outlinedButtonColors(
            containerColor = CARTAO,
            contentColor = ACENTO
        ),
        modifier = modifier
            .fillMaxWidth()
            .height(46.dp)
    ) {
        if (icone != null) {
            Icon(icone, contentDescription = null, modifier = Modifier.size(18.dp))
            Spacer(Modifier.size(8.dp))
        }
        Text(texto, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
    }
}

// Controle segmentado: trilho arredondado com a opção ativa em cápsula
// destacada.
@Composable
fun Segmentado(
    opcoes: List<String>,
    escolhida: Int,
    onEscolher: (Int) -> Unit,
    modifier: Modifier = Modifier,
    altura: Int = 36
) {
    // Background first, then 2.dp padding: the rail color shows as a thin frame around the
    // capsules, and the 2.dp spacing shows it between them.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .background(SEGMENTO_FUNDO, RoundedCornerShape(11.dp))
            .padding(2.dp),
        horizontalArrangement = Arrangement.spacedBy(2.dp)
    ) {
        // Only the index equal to escolhida is highlighted. For example, with three options and
        // escolhida = 1 the middle one is active. An out-of-range value highlights none, but every
        // option stays clickable.
        opcoes.forEachIndexed { i, opcao ->
            val ativa = i == escolhida
            // weight(1f) splits the width equally among the options. A click only reports the
            // index, even on the option already active, so the caller must update escolhida for
            // the highlight to move.
            Surface(
                modifier = Modifier
                    .weight(1f)
                    .height(altura.dp)
                    .clickable { onEscolher(i) },
                shape = RoundedCornerShape(9.dp),
                color = if (ativa) CARTAO else Color.Transparent,
                shadowElevation = if (ativa) 2.dp else 0.dp
            ) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.Center,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Text(
                        opcao,
                        color = if (ativa) TINTA else TINTA_MEDIA,
                        fontSize = 15.sp,
                        fontWeight = if (ativa) FontWeight.SemiBold else FontWeight.Medium
                    )
                }
            }
        }
    }
}

// Etiqueta pequena com cores personalizáveis.
@Composable
fun Etiqueta(texto: String, tinta: Color, fundo: Color) {
    Surface(shape = RoundedCornerShape(6.dp), color = fundo) {
        Text(
            texto,
            modifier = Modifier.padding(horizontal = 7.dp, vertical = 3.dp),
            color = tinta,
            fontSize = 11.sp,
            fontWeight = FontWeight.SemiBold
        )
    }
}

// Ponto de cor, usado nas legendas.
@Composable
fun Ponto(cor: Color, tamanho: Int = 9) {
    Spacer(
        Modifier
            .size(tamanho.dp)
            .background(cor, CircleShape)
    )
}

// Legenda: ponto colorido seguido do rótulo.
@Composable
fun RowScope.Legenda(cor: Color, texto: String) {
    // As a RowScope extension, this can only be called inside a Row's content.
    Row(
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Ponto(cor)
        Text(texto, color = TINTA_MEDIA, fontSize = 13.sp)
    }
}

// Estado de campo de texto que se seleciona ao ganhar foco: ao tocar num
// campo preenchido, o texto pré-existente fica selecionado, pronto para ser
// sobrescrito já na primeira digitação.
//
// Usa [TextFieldValue] internamente porque a seleção passa a ser estado
// explícito do próprio campo (índices de início e fim).
//
// O valor propagado por [onTexto] é sempre só a string.
@Composable
fun campoQueSeSeleciona(
    texto: String,
    selecionarAoFocar: Boolean = true,
    onTexto: (String) -> Unit
): CampoQueSeSeleciona {
    // Remembered without keys, so the selection and cursor survive recompositions. The first value
    // has its cursor at 0.
    val state = remember { mutableStateOf(TextFieldValue(texto)) }
    // Atualização reversa: se o valor String mudou de fora, espelha no
    // estado interno, com o cursor no fim.
    if (state.value.text != texto) {
        // This runs during composition whenever the caller's string differs from the internal one,
        // for example after an external reset or when the caller rewrites what was typed. The
        // cursor then goes to the end: "12" becomes selection (2,2).
        state.value = TextFieldValue(texto, TextRange(texto.length))
    }
    val textFieldValue = state.value
    // Keyed on texto and onTexto so the comparison uses the current external value. Selection-only
    // changes still update the state but never call onTexto.
    val onValueChange = remember(texto, onTexto) {
        { novo: TextFieldValue ->
            state.value = novo
            if (novo.text != texto) onTexto(novo.text)
        }
    }
    // On gaining focus, the whole text is selected: "150" becomes TextRange(0,3), and an empty
    // text gives (0,0). Losing focus changes nothing.
    val aoFocar = remember(selecionarAoFocar) {
        { foco: FocusState ->
            if (foco.isFocused && selecionarAoFocar) {
                state.value = state.value.copy(
                    selection = TextRange(0, state.value.text.length)
                )
            }
        }
    }
    // The focus handler is returned inside a modifier instead of being applied here, so
    // select-on-focus only happens where the caller attaches that modifier.
    return CampoQueSeSeleciona(textFieldValue, onValueChange, Modifier.onFocusChanged(aoFocar))
}
