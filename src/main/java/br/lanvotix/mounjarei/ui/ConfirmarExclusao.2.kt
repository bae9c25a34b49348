package br.lanvotix.mounjarei.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

private val confirmDialogText: @Composable () -> Unit = { Text("Excluir esta pesagem?") }

/**
 * The RowScope receiver matches the content slot that buttons expect.
 */
private val excluirButtonText: @Composable RowScope.() -> Unit = { Text("Excluir") }

private val cancelarButtonText: @Composable RowScope.() -> Unit = { Text("Cancelar") }
