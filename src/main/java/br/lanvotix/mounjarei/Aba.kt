package br.lanvotix.mounjarei

import androidx.compose.ui.graphics.vector.ImageVector

/** Rótulo e ícone de uma aba. */
internal data class Aba(
    val titulo: String,
    val icone: ImageVector,
)
