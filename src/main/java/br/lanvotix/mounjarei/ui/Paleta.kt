package br.lanvotix.mounjarei.ui

import androidx.compose.ui.graphics.Color

/**
 * Paleta semântica do app — uma instância por tema.
 * Os nomes seguem os papéis (não cores fixas); [escura] marca a paleta do tema escuro.
 */
data class Paleta(
    val acento: Color, val acentoEscuro: Color, val fundo: Color, val cartao: Color,
    val tinta: Color, val tintaMedia: Color, val tintaFraca: Color, val separador: Color,
    val campoFundo: Color, val campoBorda: Color, val segmentoFundo: Color,
    val verde: Color, val verdeFundo: Color, val vermelho: Color,
    val ambar: Color, val ambarTinta: Color, val ambarFundo: Color,
    val serieGordura: Color, val serieMusculo: Color, val seriePeso: Color,
    val serieGorduraTexto: Color,
    val escura: Boolean,
)
