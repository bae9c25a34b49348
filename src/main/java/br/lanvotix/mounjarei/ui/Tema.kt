/*
 * Builds the app's Compose theme from one of two palettes. MounjareiTheme picks the light or dark
 * palette and publishes it through LocalPaleta. It also hands MaterialTheme a color scheme mapped
 * from that same palette, plus a typography that changes only some Material styles and leaves the
 * rest at their defaults.
 */
package br.lanvotix.mounjarei.ui

import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

// Tipografia: hierarquia mais marcada, com os títulos ligeiramente comprimidos
// (tracking negativo).
private val tipografia = Typography().let { base ->
    base.copy(
        displayLarge = base.displayLarge.copy(
            fontSize = 60.sp, lineHeight = 63.sp,
            fontWeight = FontWeight.Bold, letterSpacing = (-3).sp
        ),
        headlineLarge = base.headlineLarge.copy(
            fontSize = 30.sp, lineHeight = 36.sp,
            fontWeight = FontWeight.Bold, letterSpacing = (-0.9).sp
        ),
        titleLarge = base.titleLarge.copy(
            fontSize = 20.sp, fontWeight = FontWeight.SemiBold, letterSpacing = (-0.4).sp
        ),
        titleMedium = base.titleMedium.copy(
            fontSize = 17.sp, fontWeight = FontWeight.SemiBold, letterSpacing = (-0.3).sp
        ),
        bodyLarge = base.bodyLarge.copy(fontSize = 16.sp, lineHeight = 22.sp),
        bodyMedium = base.bodyMedium.copy(fontSize = 15.sp, lineHeight = 21.sp),
        bodySmall = base.bodySmall.copy(fontSize = 13.sp, lineHeight = 18.sp),
        labelLarge = base.labelLarge.copy(fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
    )
}

/** Mapeia a paleta da casa para os papéis do Material 3. */
private fun esquemaDe(p: Paleta): ColorScheme =
    if (p.escura) {
        // In the dark scheme the on-colors for primary, secondary and error use fundo, and
        // surfaceVariant uses campoFundo. The light branch uses cartao and fundo for these roles
        // instead. Both branches set the three surfaceContainer roles to cartao, so components
        // drawn on those roles match plain surfaces.
        darkColorScheme(
            primary = p.acento,
            onPrimary = p.fundo,
            secondary = p.acento,
            onSecondary = p.fundo,
            error = p.vermelho,
            onError = p.fundo,
            background = p.fundo,
            onBackground = p.tinta,
            surface = p.cartao,
            onSurface = p.tinta,
            surfaceVariant = p.campoFundo,
            onSurfaceVariant = p.tintaFraca,
            outline = p.campoBorda,
            outlineVariant = p.separador,
            surfaceContainerHighest = p.cartao,
            surfaceContainerHigh = p.cartao,
            surfaceContainer = p.cartao
        )
    } else {
        lightColorScheme(
            primary = p.acento,
            onPrimary = p.cartao,
            secondary = p.acento,
            onSecondary = p.cartao,
            error = p.vermelho,
            onError = p.cartao,
            background = p.fundo,
            onBackground = p.tinta,
            surface = p.cartao,
            onSurface = p.tinta,
            surfaceVariant = p.fundo,
            onSurfaceVariant = p.tintaFraca,
            outline = p.campoBorda,
            outlineVariant = p.separador,
            surfaceContainerHighest = p.cartao,
            surfaceContainerHigh = p.cartao,
            surfaceContainer = p.cartao
        )
    }

/** Estilo dos rótulos pequenos. */
val estiloRotulo: TextStyle
    @Composable get() = TextStyle(
        color = TINTA_FRACA,
        fontSize = 12.sp, fontWeight = FontWeight.SemiBold, letterSpacing = 1.sp
    )

@Composable
fun MounjareiTheme(escuro: Boolean = false, content: @Composable () -> Unit) {
    // Since escuro defaults to false, callers get the light palette unless they pass true.
    val paleta = if (escuro) PALETA_ESCURA else PALETA_CLARA
    // The provider wraps MaterialTheme, so content sees both the raw palette and a color scheme
    // built from the same palette.
    CompositionLocalProvider(LocalPaleta provides paleta) {
        // esquemaDe is not remembered, so the scheme is rebuilt each time this function
        // recomposes.
        MaterialTheme(
            colorScheme = esquemaDe(paleta),
            typography = tipografia,
            content = content
        )
    }
}
