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

/**
 * Each value is a composable block that captures no state, so one instance is held here and shared
 * on every recomposition.
 */
internal object `ComposableSingletons$ProfileScreenKt` {

    internal val `lambda$1573484205`: @Composable LazyItemScope.() -> Unit = {
        Box(
            Modifier
                .padding(start = 20.dp, top = 20.dp, end = 20.dp, bottom = 8.dp),
            Alignment.TopStart
        ) { Rotulo("Sexo") }
    }

    /**
     * Both the Box and the Text fill the width. TextAlign.Center then centers across the whole row
     * instead of only within the text's own width.
     */
    internal val `lambda$-1804553517`: @Composable LazyItemScope.() -> Unit = {
        Box(
            Modifier
                .padding(top = 8.dp)
                .fillMaxWidth(),
            Alignment.TopStart
        ) { Text("Alterações não salvas", Modifier.fillMaxWidth(), fontSize = 13.sp, color = AMBAR, textAlign = TextAlign.Center) }
    }

    /**
     * Top alignment keeps the icon level with the first line when the 13sp text wraps.
     */
    internal val `lambda$-759981527`: @Composable LazyItemScope.() -> Unit = {
        Row(
            Modifier
                .padding(start = 20.dp, top = 10.dp, end = 20.dp),
            horizontalArrangement = Arrangement.spacedBy(7.dp),
            verticalAlignment = Alignment.Top
        ) {
            // The icon is decorative, so it has no description and screen readers read only the
            // text beside it.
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

    /**
     * This label has a 28dp top gap, more than the 20dp or 22dp used by the other labels.
     */
    internal val `lambda$220769255`: @Composable LazyItemScope.() -> Unit = {
        Box(
            Modifier
                .padding(start = 20.dp, top = 28.dp, end = 20.dp, bottom = 8.dp),
            Alignment.TopStart
        ) { Rotulo("Avançado") }
    }

    internal val `lambda$-677491754`: @Composable RowScope.() -> Unit = { Text("Entendi") }

    internal val `lambda$521677533`: @Composable () -> Unit = { Text("Não deu para importar", fontWeight = FontWeight.SemiBold) }

    internal val `lambda$-443020578`: @Composable RowScope.() -> Unit = { Text("Pronto") }

    internal val `lambda$1936024140`: @Composable LazyItemScope.() -> Unit = {
        Box(
            Modifier
                .padding(start = 20.dp, top = 22.dp, end = 20.dp, bottom = 8.dp),
            Alignment.TopStart
        ) { Rotulo("Seus dados") }
    }

    /**
     * The third argument is propagateMinConstraints; with false, any minimum size imposed on the
     * Box is not forced onto the title text.
     */
    internal val `lambda$-1195605787`: @Composable LazyItemScope.() -> Unit = {
        Box(
            Modifier
                .padding(start = 20.dp, top = 22.dp, end = 20.dp, bottom = 6.dp),
            Alignment.TopStart, false
        ) { Text("Perfil", style = MaterialTheme.typography.headlineLarge) }
    }

    /**
     * This item has only horizontal padding, so its vertical spacing comes from the bottom padding
     * of the item above.
     */
    internal val `lambda$-1064374834`: @Composable LazyItemScope.() -> Unit = {
        Box(
            Modifier
                .padding(horizontal = 20.dp),
            Alignment.TopStart
        ) { Text("Esses dados entram no cálculo da bioimpedância. Sem eles, a balança informa só o peso.", fontSize = 14.sp, color = TINTA_FRACA, lineHeight = 20.sp) }
    }

    internal val `lambda$-1740732309`: @Composable LazyItemScope.() -> Unit = {
        Box(
            Modifier
                .padding(start = 20.dp, top = 22.dp, end = 20.dp, bottom = 8.dp),
            Alignment.TopStart
        ) { Rotulo("Dados") }
    }

    internal val `lambda$-1378192374`: @Composable LazyItemScope.() -> Unit = {
        Box(
            Modifier
                .padding(start = 20.dp, top = 22.dp, end = 20.dp, bottom = 8.dp),
            Alignment.TopStart
        ) { Rotulo("Aparência") }
    }

    internal val `lambda$-397441592`: @Composable LazyItemScope.() -> Unit = {
        Box(
            Modifier
                .padding(start = 20.dp, top = 10.dp, end = 20.dp),
            Alignment.TopStart
        ) { Text("Em Sistema, o app acompanha o modo escuro do celular.", fontSize = 13.sp, color = TINTA_FRACA, lineHeight = 18.sp) }
    }

    internal val `lambda$-2054549849`: @Composable LazyItemScope.() -> Unit = {
        Box(
            Modifier
                .padding(start = 20.dp, top = 22.dp, end = 20.dp, bottom = 8.dp),
            Alignment.TopStart
        ) { Rotulo("Sobre") }
    }

    internal val `lambda$-1073799067`: @Composable LazyItemScope.() -> Unit = {
        Box(
            Modifier
                .padding(start = 20.dp, top = 16.dp, end = 20.dp),
            Alignment.TopStart
        ) { Text("Suas pesagens ficam só neste celular. O Mounjarei não tem conta e não envia nada para servidor nenhum. A única vez que ele usa a internet é para perguntar se saiu uma versão nova — e nessa pergunta não vai nada seu.", fontSize = 12.sp, color = TINTA_FRACA, lineHeight = 17.sp) }
    }
}
