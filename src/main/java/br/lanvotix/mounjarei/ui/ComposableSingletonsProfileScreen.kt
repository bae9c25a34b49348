/*
 * Holds fixed Compose content for the profile screen: section headings, explanatory notes, a
 * dialog title and two button labels. Items placed in a lazy list take a LazyItemScope receiver,
 * button labels take RowScope, and the dialog title takes no receiver. None of them reads
 * parameters or state. Each is built once when the object initializes, so screen code refers to
 * these same lambda instances instead of writing the content inline.
 */
package br.lanvotix.mounjarei.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Info
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

internal object ComposableSingletonsProfileScreen {

    /**
     * Heading content is passed to Rotulo. Top padding differs by section: this one uses 20dp,
     * most others 22dp, and rotuloAvancado 28dp. The 8dp bottom padding is shared by all the
     * headings.
     */
    internal val rotuloSexo: @Composable LazyItemScope.() -> Unit = {
        Box(
            Modifier
                .padding(start = 20.dp, top = 20.dp, end = 20.dp, bottom = 8.dp),
            Alignment.TopStart
        ) { Rotulo("Sexo") }
    }

    /**
     * Both the Box and the Text fill the width. If the Text only wrapped its content,
     * TextAlign.Center would have no width to center within, and the message would sit at the
     * start edge of the TopStart box.
     */
    internal val avisoNaoSalvo: @Composable LazyItemScope.() -> Unit = {
        Box(
            Modifier
                .padding(top = 8.dp)
                .fillMaxWidth(),
            Alignment.TopStart
        ) { Text("Alterações não salvas", Modifier.fillMaxWidth(), fontSize = 13.sp, color = AMBAR, textAlign = TextAlign.Center) }
    }

    /**
     * A 7dp gap separates the icon from the text. Aligning to the top keeps the icon beside the
     * first line when the longer message wraps onto several lines.
     */
    internal val avisoRecalculo: @Composable LazyItemScope.() -> Unit = {
        Row(
            Modifier
                .padding(start = 20.dp, top = 10.dp, end = 20.dp),
            horizontalArrangement = Arrangement.spacedBy(7.dp),
            verticalAlignment = Alignment.Top
        ) {
            // A null contentDescription marks the icon as decorative. The 1dp top padding is
            // applied inside the 15dp size, leaving 14dp for the glyph and shifting it down
            // slightly to line up with the 13sp text.
            Icon(
                Icons.Outlined.Info,
                contentDescription = null,
                tint = TINTA_FRACA,
                modifier = Modifier
                    .size(15.dp)
                    .padding(top = 1.dp)
            )
            Text("Mudar esses dados muda o cálculo das próximas pesagens. As já gravadas mantêm o que foi medido na hora.", fontSize = 13.sp, color = TINTA_FRACA, lineHeight = 18.sp)
        }
    }

    internal val rotuloAvancado: @Composable LazyItemScope.() -> Unit = {
        Box(
            Modifier
                .padding(start = 20.dp, top = 28.dp, end = 20.dp, bottom = 8.dp),
            Alignment.TopStart
        ) { Rotulo("Avançado") }
    }

    /**
     * The RowScope receiver matches the content slot of a button, so this lambda can be passed
     * directly as that button's label.
     */
    internal val botaoEntendi: @Composable RowScope.() -> Unit = { Text("Entendi") }

    /**
     * With no receiver, this fits a plain composable slot such as a dialog title. SemiBold sets it
     * apart from the body text.
     */
    internal val tituloFalhaImportacao: @Composable () -> Unit = { Text("Não deu para importar", fontWeight = FontWeight.SemiBold) }

    internal val botaoPronto: @Composable RowScope.() -> Unit = { Text("Pronto") }

    internal val rotuloSeusDados: @Composable LazyItemScope.() -> Unit = {
        Box(
            Modifier
                .padding(start = 20.dp, top = 22.dp, end = 20.dp, bottom = 8.dp),
            Alignment.TopStart
        ) { Rotulo("Seus dados") }
    }

    /**
     * The third Box argument is propagateMinConstraints. Passing false keeps the child from being
     * stretched to the Box's minimum size.
     */
    internal val titulo: @Composable LazyItemScope.() -> Unit = {
        Box(
            Modifier
                .padding(start = 20.dp, top = 22.dp, end = 20.dp, bottom = 6.dp),
            Alignment.TopStart, false
        ) { Text("Perfil", style = MaterialTheme.typography.headlineLarge) }
    }

    /**
     * Only horizontal padding is applied here, so vertical spacing comes from the title's 6dp
     * bottom padding above this item.
     */
    internal val introducao: @Composable LazyItemScope.() -> Unit = {
        Box(
            Modifier
                .padding(horizontal = 20.dp),
            Alignment.TopStart
        ) { Text("Esses dados entram no cálculo da bioimpedância. Sem eles, a balança informa só o peso.", fontSize = 14.sp, color = TINTA_FRACA, lineHeight = 20.sp) }
    }

    internal val rotuloDados: @Composable LazyItemScope.() -> Unit = {
        Box(
            Modifier
                .padding(start = 20.dp, top = 22.dp, end = 20.dp, bottom = 8.dp),
            Alignment.TopStart
        ) { Rotulo("Dados") }
    }

    internal val rotuloAparencia: @Composable LazyItemScope.() -> Unit = {
        Box(
            Modifier
                .padding(start = 20.dp, top = 22.dp, end = 20.dp, bottom = 8.dp),
            Alignment.TopStart
        ) { Rotulo("Aparência") }
    }

    /**
     * The 10dp top padding places this note close to the appearance controls above it.
     */
    internal val notaAparencia: @Composable LazyItemScope.() -> Unit = {
        Box(
            Modifier
                .padding(start = 20.dp, top = 10.dp, end = 20.dp),
            Alignment.TopStart
        ) { Text("Em Sistema, o app acompanha o modo escuro do celular.", fontSize = 13.sp, color = TINTA_FRACA, lineHeight = 18.sp) }
    }

    internal val rotuloSobre: @Composable LazyItemScope.() -> Unit = {
        Box(
            Modifier
                .padding(start = 20.dp, top = 22.dp, end = 20.dp, bottom = 8.dp),
            Alignment.TopStart
        ) { Rotulo("Sobre") }
    }

    /**
     * This note uses the smallest text size on the screen: 12sp with a 17sp line height.
     */
    internal val notaPrivacidade: @Composable LazyItemScope.() -> Unit = {
        Box(
            Modifier
                .padding(start = 20.dp, top = 16.dp, end = 20.dp),
            Alignment.TopStart
        ) { Text("Suas pesagens ficam só neste celular. O Mounjarei não tem conta e não envia nada para servidor nenhum. A única vez que ele usa a internet é para perguntar se saiu uma versão nova — e nessa pergunta não vai nada seu.", fontSize = 12.sp, color = TINTA_FRACA, lineHeight = 17.sp) }
    }
}
