package br.lanvotix.mounjarei.ui

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Top-level val, so one lambda instance is shared; "Dispensar" is the screen-reader description of
 * the icon.
 */
private val closeIconLambda: @Composable () -> Unit = {
    Icon(
        Icons.Outlined.Close,
        "Dispensar",
        modifier = Modifier.size(16.dp),
        tint = CARTAO.copy(alpha = 0.8f),
    )
}
