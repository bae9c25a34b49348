package br.lanvotix.mounjarei.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import br.lanvotix.mounjarei.data.Measurement

/** Confirmação antes de apagar uma medição; a exclusão não tem volta. */
@Composable
fun ConfirmarExclusao(
    alvo: Measurement,
    onCancel: () -> Unit,
    onConfirm: () -> Unit,
) {
    // Tapping outside the dialog or pressing back also calls onCancel, so only the Excluir button
    // runs onConfirm.
    AlertDialog(
        onDismissRequest = onCancel,
        title = confirmDialogText,
        text = {
            // Mostra qual é a medição (o peso e quando foi) para não apagar
            // a errada por engano.
            Text(
                "${alvo.weightKg.fmt(2)} kg de ${alvo.timestamp.asDateTime()}. " +
                    "Não dá para desfazer."
            )
        },
        confirmButton = {
            TextButton(
                onClick = onConfirm,
                // Vermelho para marcar a ação destrutiva.
                colors = ButtonDefaults.textButtonColors(contentColor = VERMELHO),
                content = excluirButtonText,
            )
        },
        dismissButton = { TextButton(onClick = onCancel, content = cancelarButtonText) },
    )
}

private val confirmDialogText: @Composable () -> Unit = { Text("Excluir esta pesagem?") }

/**
 * The RowScope receiver matches the content slot that buttons expect.
 */
private val excluirButtonText: @Composable RowScope.() -> Unit = { Text("Excluir") }

private val cancelarButtonText: @Composable RowScope.() -> Unit = { Text("Cancelar") }
