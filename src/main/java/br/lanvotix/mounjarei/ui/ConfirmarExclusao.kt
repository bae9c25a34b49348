package br.lanvotix.mounjarei.ui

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
        title = { Text("Excluir esta dose?") },
        text = {
            // Mostra qual é a medição (o peso e quando foi) para não apagar
            // a errada por engano.
            Text(
                "${fmt(alvo.weightKg, 2)} kg de ${asDateTime(alvo.timestamp)}. " +
                    "Não dá para desfazer."
            )
        },
        confirmButton = {
            TextButton(
                onClick = onConfirm,
                // Vermelho para marcar a ação destrutiva.
                colors = ButtonDefaults.textButtonColors(contentColor = VERMELHO),
            ) { Text("Excluir") }
        },
        dismissButton = { TextButton(onClick = onCancel) { Text("Cancelar") } },
    )
}
