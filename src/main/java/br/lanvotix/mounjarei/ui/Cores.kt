/*
 * Defines one light and one dark color set, each built positionally as a Paleta of 21 colors plus
 * a final Boolean, and exposes them to Compose through LocalPaleta. The uppercase getters below
 * each read one field of whichever Paleta the nearest provider supplies. UI code therefore uses
 * constant-like names while the values follow the active palette, and switching palettes only
 * means providing a different Paleta higher in the tree.
 */
package br.lanvotix.mounjarei.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color

// Paleta. As cores do app ficam num Paleta em vez de constantes espalhadas: PALETA_CLARA
// e PALETA_ESCURA têm os mesmos campos. O LocalPaleta (um CompositionLocal em staticCompositionLocalOf)
// carrega a paleta ativa por toda a árvore, e cada cor da UI é lida como LocalPaleta.current.<campo>.

val PALETA_CLARA = Paleta(
    Color(0xFF00766B),
    Color(0xFF005A52),
    Color(0xFFF2F2F7),
    Color(0xFFFFFFFF),
    Color(0xFF111214),
    Color(0xFF3A3A42),
    Color(0xFF6B6B75),
    Color(0xFFE6E6EB),
    Color(0xFFF7F7F9),
    Color(0xFFD8D8DF),
    Color(0xFFE4E4EA),
    Color(0xFF157F3D),
    Color(0xFFE6F4EA),
    Color(0xFFC62828),
    Color(0xFF8A4B00),
    Color(0xFF6B4A12),
    Color(0xFFFBF3E8),
    Color(0xFFE04A33),
    Color(0xFF1E7A3C),
    Color(0xFF23242A),
    Color(0xFFB03520),
    false
)

/**
 * Arguments must follow the same order as PALETA_CLARA because Paleta takes them positionally, and
 * a swapped pair of colors would still compile. The final flag is true here where the light
 * palette passes false.
 */
val PALETA_ESCURA = Paleta(
    Color(0xFF2EB8A6),
    Color(0xFF239686),
    Color(0xFF0E0F12),
    Color(0xFF17191D),
    Color(0xFFF2F3F5),
    Color(0xFFB9BCC2),
    Color(0xFF8A8E96),
    Color(0xFF26292F),
    Color(0xFF1E2126),
    Color(0xFF343840),
    Color(0xFF23262C),
    Color(0xFF4CC77E),
    Color(0xFF14301F),
    Color(0xFFFF6B5E),
    Color(0xFFE0A33E),
    Color(0xFFE2C089),
    Color(0xFF2A2317),
    Color(0xFFFF6F52),
    Color(0xFF46C07A),
    Color(0xFFE8EAED),
    Color(0xFFFF8A72),
    true
)

// Sem provedor acima na árvore, vale a paleta clara.
val LocalPaleta: ProvidableCompositionLocal<Paleta> = staticCompositionLocalOf { PALETA_CLARA }

val ACENTO: Color @Composable get() = LocalPaleta.current.acento
val ACENTO_ESCURO: Color @Composable get() = LocalPaleta.current.acentoEscuro
val FUNDO: Color @Composable get() = LocalPaleta.current.fundo
val CARTAO: Color @Composable get() = LocalPaleta.current.cartao
val TINTA: Color @Composable get() = LocalPaleta.current.tinta
val TINTA_MEDIA: Color @Composable get() = LocalPaleta.current.tintaMedia
val TINTA_FRACA: Color @Composable get() = LocalPaleta.current.tintaFraca
val SEPARADOR: Color @Composable get() = LocalPaleta.current.separador
val CAMPO_FUNDO: Color @Composable get() = LocalPaleta.current.campoFundo
val CAMPO_BORDA: Color @Composable get() = LocalPaleta.current.campoBorda
val SEGMENTO_FUNDO: Color @Composable get() = LocalPaleta.current.segmentoFundo
val VERDE: Color @Composable get() = LocalPaleta.current.verde
val VERDE_FUNDO: Color @Composable get() = LocalPaleta.current.verdeFundo
val VERMELHO: Color @Composable get() = LocalPaleta.current.vermelho
val AMBAR: Color @Composable get() = LocalPaleta.current.ambar
val AMBAR_TINTA: Color @Composable get() = LocalPaleta.current.ambarTinta
val AMBAR_FUNDO: Color @Composable get() = LocalPaleta.current.ambarFundo
val SERIE_GORDURA: Color @Composable get() = LocalPaleta.current.serieGordura
val SERIE_MUSCULO: Color @Composable get() = LocalPaleta.current.serieMusculo
val SERIE_PESO: Color @Composable get() = LocalPaleta.current.seriePeso
/**
 * SERIE_GORDURA_TEXTO reads its own field, separate from SERIE_GORDURA, so each can be changed
 * without affecting the other.
 */
val SERIE_GORDURA_TEXTO: Color @Composable get() = LocalPaleta.current.serieGorduraTexto
