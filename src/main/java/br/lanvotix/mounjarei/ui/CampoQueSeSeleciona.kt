package br.lanvotix.mounjarei.ui

import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.TextFieldValue

/** Valor, tratamento de mudança e modifier de um campo de texto. */
class CampoQueSeSeleciona(
    val valor: TextFieldValue,
    val onValueChange: (TextFieldValue) -> Unit,
    val modifier: Modifier,
)
