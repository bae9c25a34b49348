/*
 * Shows a Compose dialog for typing a new weighing or editing an existing one, and hands the
 * chosen timestamp and weight in kilograms to onSave. The weight text, the moment, a saving flag
 * and a discard-confirmation flag live in remembered state. The valid, future-time and changed
 * flags are recomputed from that state on each recomposition, and they decide which controls are
 * enabled and which warnings show. Closing with changes first swaps the form for a confirmation
 * dialog. Date and time come from the platform pickers, and both write back into the same moment.
 */
package br.lanvotix.mounjarei.ui

import android.app.DatePickerDialog
import android.app.TimePickerDialog
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.CalendarToday
import androidx.compose.material.icons.outlined.Schedule
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import br.lanvotix.mounjarei.data.Measurement
import java.util.Calendar

/**
 * Registro manual: diálogo para digitar uma pesagem nova ou editar uma
 * existente.
 *
 * Tocar fora ou em Cancelar, com peso ou momento ALTERADOS, pergunta antes
 * de descartar.
 */
@Composable
fun RegistroManual(
    onCancel: () -> Unit,
    onSave: (timestamp: Long, pesoKg: Double) -> Unit,
    /** Nulo = registro novo; não-nulo = editar esta pesagem. */
    existente: Measurement? = null
) {
    val context = LocalContext.current
    // Remembered without keys, so the initial values are taken only once and a different existente
    // passed later does not refill the fields. An existing weight is shown through fmt(2) with
    // dots turned into commas, and a new record starts empty.
    var pesoTexto by remember { mutableStateOf(existente?.let { it.weightKg.fmt(2).replace(".", ",") } ?: "") }
    // A new record starts at the current time, while an existing one keeps its stored timestamp.
    var momento by remember { mutableLongStateOf(existente?.timestamp ?: System.currentTimeMillis()) }
    // Set when Salvar is pressed, and nothing in this function sets it back to false, so once set
    // the form stays locked.
    var salvando by remember { mutableStateOf(false) }
    var confirmarDescarte by remember { mutableStateOf(false) }

    // Comma and dot are both accepted as the decimal mark, so "82,5" becomes 82.5, while "8,2.5"
    // or empty text gives null.
    val peso = pesoTexto.replace(',', '.').toDoubleOrNull()
    // Blank text is not flagged, so the red message appears only after something is typed. Blank
    // still fails pesoValido, which keeps Salvar disabled.
    val pesoInvalido = pesoTexto.isNotBlank() && (peso == null || peso < 20.0 || peso > 400.0)
    // Both ends are inclusive: 20 and 400 pass, while 19.9 and 400.1 fail.
    val pesoValido = peso != null && peso in 20.0..400.0
    // Checked against the clock only when the dialog recomposes, not continuously.
    val emFuturo = momento > System.currentTimeMillis()

    // "Alterado" compara com o que havia quando o diálogo abriu. Novo registro
    // é alterado assim que houver peso.
    val alterado = if (existente == null) pesoTexto.isNotBlank()
    else momento != existente.timestamp ||
        pesoTexto != existente.weightKg.fmt(2).replace(".", ",")
    // Only new records and manually typed ones allow the weight to change. A measurement with
    // manual false keeps the weight field disabled, while its date and time stay editable.
    val editarPossivel = existente == null || existente.manual

    // The confirmation replaces the form entirely, because the early return leaves the main dialog
    // out of this composition. All remembered state is declared above the return, so backing out
    // restores the form with its edits intact.
    if (confirmarDescarte) {
        AlertDialog(
            onDismissRequest = { confirmarDescarte = false },
            confirmButton = {
                TextButton(
                    onClick = { confirmarDescarte = false; onCancel() },
                    colors = ButtonDefaults.textButtonColors(contentColor = VERMELHO),
                    content = ComposableSingletonsRegistroManual.botaoDescartar
                )
            },
            dismissButton = {
                TextButton(onClick = { confirmarDescarte = false }, content = ComposableSingletonsRegistroManual.botaoContinuarEditando)
            },
            title = ComposableSingletonsRegistroManual.tituloDescartar,
            text = {
                Text(
                    if (existente == null) "A pesagem não será gravada."
                    else "A pesagem continua como estava."
                )
            }
        )
        return
    }

    // Sem alterações fecha direto; com alterações pede confirmação.
    fun sair() {
        if (!alterado) {
            onCancel()
        } else {
            confirmarDescarte = true
        }
    }

    // One close action serves both the outside tap and Cancelar, so both follow the same
    // confirmation rule.
    val aoTentarFechar = { sair() }

    val shape = RoundedCornerShape(20.dp)

    // Outside taps are ignored while saving. Salvar sets salvando before calling onSave, which
    // disables it and every input at once, so a second tap cannot submit twice. peso!! is non-null
    // there because the button is enabled only when pesoValido holds. An existing record also
    // needs a change, while for a new one alterado already follows from a valid weight.
    AlertDialog(
        onDismissRequest = { if (!salvando) aoTentarFechar() },
        confirmButton = {
            TextButton(
                // O botão só habilita com a checagem inteira válida.
                onClick = {
                    salvando = true
                    onSave(momento, peso!!)
                },
                enabled = pesoValido && !emFuturo && !salvando && (existente == null || alterado)
            ) { Text(if (salvando) "Processando…" else "Salvar", fontWeight = FontWeight.SemiBold) }
        },
        dismissButton = {
            TextButton(onClick = aoTentarFechar, enabled = !salvando, content = ComposableSingletonsRegistroManual.botaoCancelar)
        },
        title = {
            Text(if (existente == null) "Nova pesagem" else "Editar pesagem",
                fontSize = 18.sp, fontWeight = FontWeight.SemiBold)
        },
        text = {
            Column {
                // Each edit keeps only digits, commas and dots and is cut to six characters. For
                // example, "82,5kg" keeps "82,5" and "123.456" becomes "123.45".
                val seleciona = campoQueSeSeleciona(pesoTexto) { novo ->
                    pesoTexto = novo.filter { c -> c.isDigit() || c == ',' || c == '.' }.take(6)
                }
                // Disabled for scale measurements and while saving. isError follows pesoInvalido,
                // so blank input shows no red border.
                OutlinedTextField(
                    value = seleciona.valor,
                    onValueChange = seleciona.onValueChange,
                    enabled = editarPossivel && !salvando,
                    label = ComposableSingletonsRegistroManual.rotuloPeso, suffix = ComposableSingletonsRegistroManual.sufixoKg,
                    isError = pesoInvalido,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                    singleLine = true, shape = RoundedCornerShape(12.dp),
                    colors = OutlinedTextFieldDefaults.colors(
                        focusedContainerColor = CARTAO,
                        unfocusedContainerColor = CAMPO_FUNDO,
                        focusedBorderColor = ACENTO, unfocusedBorderColor = CAMPO_BORDA,
                        errorBorderColor = VERMELHO),
                    modifier = Modifier.fillMaxWidth()
                )
                if (pesoInvalido) {
                    Spacer(Modifier.height(6.dp))
                    Text("Informe um peso entre 20 e 400 kg.", color = VERMELHO, fontSize = 13.sp)
                }
                Spacer(Modifier.height(16.dp))
                Rotulo("Quando")
                Spacer(Modifier.height(8.dp))
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                    // maxDate impede escolher uma data futura.
                    val escolheData = remember(context) {
                        {
                            // The picker opens on the date held in momento. The lambda is
                            // remembered per context but reads momento through its state, so each
                            // click sees the latest value.
                            val c = Calendar.getInstance().apply {
                                timeInMillis = momento
                            }
                            // Only year, month and day are replaced, so the time of day already
                            // chosen is kept. Calendar and DatePickerDialog both count months from
                            // zero, so mes passes through unchanged.
                            val pick = DatePickerDialog(context, { _, ano, mes, dia ->
                                val n = Calendar.getInstance().apply {
                                    timeInMillis = momento
                                    set(Calendar.YEAR, ano); set(Calendar.MONTH, mes); set(Calendar.DAY_OF_MONTH, dia)
                                }
                                momento = n.timeInMillis
                            }, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH))
                            // The limit is taken when the picker opens, so today stays selectable
                            // even if the chosen hour is later than now, and emFuturo catches that
                            // case.
                            pick.datePicker.maxDate = System.currentTimeMillis()
                            pick.show()
                        }
                    }
                    OutlinedButton(onClick = escolheData, enabled = !salvando,
                        modifier = Modifier.weight(1f).height(46.dp),
                        shape = RoundedCornerShape(12.dp),
                        colors = ButtonDefaults.outlinedButtonColors(contentColor = TINTA)) {
                        Icon(Icons.Outlined.CalendarToday, null, modifier = Modifier.size(16.dp))
                        Spacer(Modifier.size(7.dp))
                        Text(momento.asShortDate(), fontSize = 14.sp, softWrap = false, maxLines = 1)
                    }
                    val escolheHora = remember(context) {
                        {
                            val c = Calendar.getInstance().apply {
                                timeInMillis = momento
                            }
                            // Replaces hour and minute, zeroes the seconds and keeps the date. The
                            // final true asks for a 24-hour clock. No upper bound is set, so a
                            // later hour today can be picked, and emFuturo then blocks saving it.
                            TimePickerDialog(context, { _, h, m ->
                                val n = Calendar.getInstance().apply {
                                    timeInMillis = momento
                                    set(Calendar.HOUR_OF_DAY, h); set(Calendar.MINUTE, m); set(Calendar.SECOND, 0)
                                }
                                momento = n.timeInMillis
                            }, c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE), true).show()
                        }
                    }
                    OutlinedButton(onClick = escolheHora, enabled = !salvando,
                        modifier = Modifier.weight(1f).height(46.dp),
                        shape = RoundedCornerShape(12.dp),
                        colors = ButtonDefaults.outlinedButtonColors(contentColor = TINTA)) {
                        Icon(Icons.Outlined.Schedule, null, modifier = Modifier.size(16.dp))
                        Spacer(Modifier.size(7.dp)); Text(momento.asTime(), fontSize = 15.sp)
                    }
                }
                // Shown while the moment is ahead of the clock, and the same flag keeps Salvar
                // disabled.
                if (emFuturo) {
                    Spacer(Modifier.height(6.dp))
                    Text("Essa hora ainda não chegou.", color = VERMELHO, fontSize = 13.sp)
                }
                Spacer(Modifier.height(12.dp))
                // The hint is chosen in order: a scale measurement first, then an existing typed
                // one, then a new record.
                Text(
                    // Explica o que se pode editar conforme a origem da pesagem.
                    if (!editarPossivel) "Esta pesagem veio da balança, então o peso não se edita — ele é a medição. A data e a hora, sim. Se a pesagem estiver errada, exclua."
                    else if (existente != null) "Você digitou esta pesagem, então pode corrigi-la."
                    else "Pesagem digitada entra só com o peso. Gordura e músculo dependem da medição de bioimpedância da balança.",
                    color = TINTA_FRACA, fontSize = 13.sp, lineHeight = 18.sp)
            }
        },
        shape = shape
    )
}
