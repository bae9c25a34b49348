/*
 * Shows a Compose dialog for recording or correcting an injection. Every field lives in remembered
 * state, seeded from the record being edited or from suggestions, and validity flags are
 * recomputed from that state on each recomposition. An Aplicacao is built only when Salvar is
 * tapped. Both ways out go through sair, which compares the current state with the starting values
 * and either cancels at once or swaps the form for a confirmation dialog. Date and time come from
 * the platform picker dialogs, which write into one millisecond timestamp; Campo and BotaoEscolha
 * supply the styled text fields and picker buttons.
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
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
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
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import br.lanvotix.mounjarei.data.Aplicacao
import br.lanvotix.mounjarei.data.LadoAplicacao
import br.lanvotix.mounjarei.data.LocalAplicacao
import java.util.Calendar

/**
 * Diálogo para registrar uma aplicação nova ou corrigir uma já salva: dose, data e hora,
 * local e lado, marca, lote e validade. A marca começa pela do registro ou pela primeira
 * das marcas já usadas.
 */
@Composable
fun RegistroAplicacao(
    doseSugerida: Double?,
    marcasUsadas: List<String>,
    onCancel: () -> Unit,
    onSave: (Aplicacao) -> Unit,
    /** Edição: registro já salvo sendo corrigido. Mantém o id (e a nota), troca o conteúdo. */
    existente: Aplicacao? = null,
) {
    // The platform DatePickerDialog and TimePickerDialog need an Android Context, so it is read
    // once here from the composition and reused by every picker below.
    val contexto = LocalContext.current
    // The record being edited wins over the suggested dose. With neither, the field starts as an
    // empty string, so ehValida stays false and Salvar stays disabled until something is typed.
    val doseInicial = existente?.let { it.doseMg.doseFmt() } ?: doseSugerida?.let { it.doseFmt() } ?: ""
    var dose by remember { mutableStateOf(doseInicial) }
    // Remembered so that the clock reading taken for a new record stays fixed across
    // recompositions. Recomputed each time, it would never equal timestamp, and naoMexeuEmNada
    // would always report a change.
    val timestampInicial = remember { existente?.timestamp ?: System.currentTimeMillis() }
    var timestamp by remember { mutableLongStateOf(timestampInicial) }
    // The starting brand is the edited record's brand, else the first entry of marcasUsadas, else
    // an empty string when the list is empty. The comparison in naoMexeuEmNada repeats this same
    // rule.
    var marca by remember { mutableStateOf(existente?.marca ?: marcasUsadas.firstOrNull().orEmpty()) }
    var lote by remember { mutableStateOf(existente?.lote.orEmpty()) }
    var validade by remember { mutableStateOf(existente?.validade) }
    // Local and lado are kept as enum ordinals (null = nothing chosen) because Segmentado works by
    // index. They are mapped back with entries[it] only when the record is saved.
    var local by remember { mutableStateOf(existente?.local?.ordinal) }
    var lado by remember { mutableStateOf(existente?.lado?.ordinal) }
    // Set to true on the first save tap and never cleared in this composable. It disables every
    // input and both buttons, so onSave cannot fire twice for one dialog.
    var salvando by remember { mutableStateOf(false) }
    // While true, the exit-confirmation dialog is composed in place of the form.
    var mostrarSaida by remember { mutableStateOf(false) }

    // A comma is accepted as the decimal separator: "2,5" becomes "2.5" and parses to 2.5. "2,5.1"
    // becomes "2.5.1" and parses to null.
    val doseNum = dose.replace(',', '.').toDoubleOrNull()
    // The error shows only once something is typed. "0" gives 0.0 and "150" exceeds 100, so both
    // are flagged. An empty field is not flagged but still fails ehValida.
    val doseInvalida = dose.isNotBlank() && (doseNum == null || doseNum <= 0.0 || doseNum > 100.0)
    // The accepted range is above 0 and up to 100 inclusive. The same bounds appear in
    // doseInvalida, so a change here must be mirrored there.
    val ehValida = doseNum != null && doseNum > 0.0 && doseNum <= 100.0
    // This is checked against the clock on every recomposition. The date picker blocks later days,
    // but the time picker can still pick a later hour of today, which this catches.
    val horaNoFuturo = timestamp > System.currentTimeMillis()
    // Sem nada alterado em relação ao que o diálogo abriu, sair fecha direto;
    // com alguma alteração, pergunta antes.
    val naoMexeuEmNada = dose == doseInicial &&
        timestamp == timestampInicial &&
        marca == (existente?.marca ?: marcasUsadas.firstOrNull().orEmpty()) &&
        lote == existente?.lote.orEmpty() &&
        validade == existente?.validade &&
        local == existente?.local?.ordinal &&
        lado == existente?.lado?.ordinal

    // Shared by the form's onDismissRequest (back press or outside tap) and the Cancelar button,
    // so both ways out get the same unsaved-changes check.
    fun sair() {
        if (naoMexeuEmNada) onCancel() else mostrarSaida = true
    }

    // The early return below means the form dialog is not composed while this warning is up. Field
    // state survives because it is remembered above the return, but the form's scroll state is
    // created afresh when the form comes back.
    if (mostrarSaida) {
        // Dismissing the warning (back or outside tap) only hides it and returns to the form, the
        // same as Continuar editando.
        AlertDialog(
            onDismissRequest = { mostrarSaida = false },
            title = {
                Text("Sair sem salvar?")
            },
            text = {
                Text(
                    if (existente == null) "A aplicação não será registrada."
                    else "O registro continua como estava.",
                )
            },
            // O aviso só aparece diante de uma saída que perderia alterações.
            confirmButton = {
                TextButton(
                    onClick = { mostrarSaida = false; onCancel() },
                    colors = ButtonDefaults.textButtonColors(contentColor = VERMELHO),
                ) {
                    // Red marks this as the action that discards the edits.
                    Text("Sair sem salvar")
                }
            },
            dismissButton = {
                TextButton(onClick = { mostrarSaida = false }) { Text("Continuar editando") }
            },
        )
        // Returning here keeps the form dialog from being stacked under the warning.
        return
    }

    // The form dialog. Dismissing it from outside goes through sair, so it cannot close silently
    // over unsaved edits.
    AlertDialog(
        onDismissRequest = { sair() },
        shape = RoundedCornerShape(20.dp),
        title = {
            Text(
                if (existente == null) "Registrar aplicação" else "Editar aplicação",
                fontWeight = FontWeight.SemiBold, fontSize = 18.sp,
            )
        },
        text = {
            Column(
                modifier = Modifier
                    .verticalScroll(rememberScrollState()),
            ) {
                // Typed input keeps only digits, commas and dots, capped at 5 characters. For
                // example, "abc2" becomes "2" and "12.345" becomes "12.34".
                Campo(
                    valor = dose,
                    onChange = { dose = it.filter { c -> c.isDigit() || c == ',' || c == '.' }.take(5) },
                    rotulo = "Dose",
                    sufixo = "mg",
                    erro = doseInvalida,
                    habilitado = !salvando,
                    teclado = KeyboardType.Decimal,
                    selecionaTudo = true,
                )
                // This mirrors doseInvalida, so an empty field shows no message.
                if (doseInvalida) {
                    Spacer(Modifier.height(6.dp))
                    Text(
                        "Informe a dose em mg, acima de zero.",
                        color = VERMELHO, fontSize = 13.sp,
                    )
                }

                // Spacing and section labels below only lay out the form.
                Spacer(Modifier.height(16.dp))
                Rotulo("Quando")
                Spacer(Modifier.height(8.dp))
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // The picker opens on the current timestamp's date. maxDate is set to the
                    // present moment, so a later day cannot be chosen.
                    BotaoEscolha(
                        texto = timestamp.asShortDate(),
                        icone = Icons.Outlined.CalendarToday,
                        habilitado = !salvando,
                        modifier = Modifier.weight(1f),
                        onClick = {
                            val c = Calendar.getInstance().apply { timeInMillis = timestamp }
                            DatePickerDialog(
                                contexto,
                                { _, ano, mes, dia ->
                                    val novo = Calendar.getInstance().apply {
                                        // Starting from the live timestamp and setting only year,
                                        // month and day keeps any hour and minute already chosen
                                        // with the time picker.
                                        timeInMillis = timestamp
                                        set(ano, mes, dia)
                                    }
                                    // Assigning the state triggers recomposition, which updates
                                    // the button text and horaNoFuturo.
                                    timestamp = novo.timeInMillis
                                },
                                c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH),
                            ).apply { datePicker.maxDate = System.currentTimeMillis() }.show()
                        },
                    )
                    // The time picker uses 24-hour mode (the true argument) and opens on the
                    // timestamp's current hour and minute.
                    BotaoEscolha(
                        texto = timestamp.asTime(),
                        icone = Icons.Outlined.Schedule,
                        habilitado = !salvando,
                        modifier = Modifier.weight(1f),
                        onClick = {
                            val c = Calendar.getInstance().apply { timeInMillis = timestamp }
                            TimePickerDialog(
                                contexto,
                                { _, h, m ->
                                    val novo = Calendar.getInstance().apply {
                                        // The date part is kept from the live timestamp. Only hour
                                        // and minute change, and seconds are set to zero.
                                        timeInMillis = timestamp
                                        set(Calendar.HOUR_OF_DAY, h)
                                        set(Calendar.MINUTE, m)
                                        set(Calendar.SECOND, 0)
                                    }
                                    timestamp = novo.timeInMillis
                                },
                                c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE), true,
                            ).show()
                        },
                    )
                }
                // A future time both shows this warning and disables Salvar through horaNoFuturo.
                if (horaNoFuturo) {
                    Spacer(Modifier.height(6.dp))
                    Text("Essa hora ainda não chegou.", color = VERMELHO, fontSize = 13.sp)
                }

                Spacer(Modifier.height(16.dp))
                Rotulo("Onde aplicou")
                Spacer(Modifier.height(8.dp))
                // Tocar no item já escolhido desmarca; sem local, o lado também é apagado.
                val nomesLocais = LocalAplicacao.entries.map { it.rotulo }
                // A missing choice is passed as -1, so Segmentado gets an index that matches no
                // option.
                Segmentado(
                    opcoes = nomesLocais,
                    escolhida = local ?: -1,
                    onEscolher = { i ->
                        local = if (local == i) null else i
                        if (local == null) lado = null
                    },
                    altura = 34,
                )
                // The side row appears only once a site is chosen. Because clearing the site also
                // clears lado, taps in this dialog cannot leave a side without a site.
                if (local != null) {
                    Spacer(Modifier.height(10.dp))
                    val lados = LadoAplicacao.entries.map { it.rotulo }
                    Segmentado(
                        opcoes = lados,
                        escolhida = lado ?: -1,
                        onEscolher = { i -> lado = if (lado == i) null else i },
                        altura = 34,
                    )
                }

                Spacer(Modifier.height(16.dp))
                Rotulo("A caneta")
                Spacer(Modifier.height(8.dp))
                // Brand is capped at 40 characters and lot at 30 while typing. Trimming, and
                // turning a blank value into null, happen only when the record is saved.
                Campo(
                    valor = marca,
                    onChange = { marca = it.take(40) },
                    rotulo = "Marca",
                    habilitado = !salvando,
                    capitalizar = true,
                )
                Spacer(Modifier.height(10.dp))
                Campo(
                    valor = lote,
                    onChange = { lote = it.take(30) },
                    rotulo = "Lote",
                    habilitado = !salvando,
                    capitalizar = true,
                )
                Spacer(Modifier.height(10.dp))
                // A null expiry shows the placeholder label, and a set one is shown as month/year.
                BotaoEscolha(
                    texto = validade?.let { "Validade ${it.asMonthYear()}" } ?: "Validade (mês/ano)",
                    icone = Icons.Outlined.CalendarToday,
                    habilitado = !salvando,
                    modifier = Modifier.fillMaxWidth(),
                    onClick = {
                        val c = Calendar.getInstance().apply {
                            // The picker opens on the stored expiry month, or on today when none
                            // is set. Either way the day shown is 1, matching how the value is
                            // stored.
                            validade?.let { timeInMillis = it }
                        }
                        DatePickerDialog(
                            contexto,
                            { _, ano, mes, _ ->
                                // Validade de caneta se entende por mês. O dia que o DatePicker pediu
                                // não quer dizer nada aqui — então fica fixado no dia 1, à meia-noite.
                                validade = Calendar.getInstance().apply {
                                    set(ano, mes, 1, 0, 0, 0)
                                    set(Calendar.MILLISECOND, 0)
                                }.timeInMillis
                            },
                            c.get(Calendar.YEAR), c.get(Calendar.MONTH), 1,
                        ).show()
                    },
                )
                // This closes the scrollable column with a note on the optional pen fields.
                Spacer(Modifier.height(12.dp))
                Text(
                    "Marca, lote e validade são opcionais — mas é o lote que responde se a sua caneta " +
                        "entrou num recall.",
                    color = TINTA_FRACA, fontSize = 13.sp, lineHeight = 18.sp,
                )
            }
        },
        confirmButton = {
            TextButton(
                onClick = {
                    salvando = true
                    onSave(
                        Aplicacao(
                            // Registro novo ganha um id próprio na hora; edição mantém o id
                            // do registro corrigido.
                            id = existente?.id ?: System.currentTimeMillis(),
                            timestamp = timestamp,
                            doseMg = doseNum!!, // bloqueado por ehValida antes de habilitar o botão
                            marca = marca.trim().ifBlank { null },
                            lote = lote.trim().ifBlank { null },
                            validade = validade,
                            local = local?.let { LocalAplicacao.entries[it] },
                            lado = lado?.let { LadoAplicacao.entries[it] },
                            // Edição não reescreve o que já foi escrito do registro: a nota
                            // caminha junto com o id.
                            nota = existente?.nota,
                        ),
                    )
                },
                enabled = ehValida && !horaNoFuturo && !salvando,
            ) { Text(if (salvando) "Processando…" else "Salvar", fontWeight = FontWeight.SemiBold) }
        },
        dismissButton = {
            TextButton(
                onClick = { sair() },
                enabled = !salvando,
            ) { Text("Cancelar") }
        },
    )
}

/**
 * Single-line outlined field shared by every text input in the dialog (and by the dose plan and
 * profile forms). selecionaTudo is passed through to campoQueSeSeleciona.
 */
@Composable
internal fun Campo(
    valor: String,
    onChange: (String) -> Unit,
    rotulo: String,
    habilitado: Boolean,
    sufixo: String? = null,
    erro: Boolean = false,
    capitalizar: Boolean = false,
    teclado: KeyboardType = KeyboardType.Text,
    selecionaTudo: Boolean = false,
) {
    // Com selecionaTudo o campo nasce com tudo selecionado: o primeiro toque digita por cima
    // inteiro, em vez de descobrir que o cursor ficou no começo.
    val campo = campoQueSeSeleciona(valor, selecionaTudo, onChange)
    // Text and change handling come from the wrapper returned by campoQueSeSeleciona, not straight
    // from valor and onChange. Its modifier is chained after fillMaxWidth. The suffix slot is
    // filled only when sufixo is given, and capitalizar turns on per-word capitalization.
    OutlinedTextField(
        value = campo.valor,
        onValueChange = campo.onValueChange,
        modifier = Modifier.fillMaxWidth().then(campo.modifier),
        enabled = habilitado,
        label = { Text(rotulo) },
        suffix = sufixo?.let { { Text(it, color = TINTA_FRACA) } },
        isError = erro,
        singleLine = true,
        keyboardOptions = KeyboardOptions(
            capitalization = if (capitalizar) KeyboardCapitalization.Words else KeyboardCapitalization.None,
            keyboardType = teclado,
        ),
        shape = RoundedCornerShape(12.dp),
        colors = OutlinedTextFieldDefaults.colors(
            focusedContainerColor = CARTAO,
            unfocusedContainerColor = CAMPO_FUNDO,
            focusedBorderColor = ACENTO,
            unfocusedBorderColor = CAMPO_BORDA,
            errorBorderColor = VERMELHO,
        ),
    )
}

/**
 * An outlined button 46dp tall with a small leading icon and a label. The date, time and expiry
 * pickers open through it, and habilitado disables it while saving.
 */
@Composable
private fun BotaoEscolha(
    texto: String,
    icone: ImageVector,
    habilitado: Boolean,
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
) {
    // The caller's modifier comes first, so weight or fillMaxWidth set by the caller is kept and
    // the fixed height is added after it.
    OutlinedButton(
        onClick = onClick,
        modifier = modifier.height(46.dp),
        enabled = habilitado,
        shape = RoundedCornerShape(12.dp),
        colors = ButtonDefaults.outlinedButtonColors(contentColor = TINTA),
    ) {
        // The icon has a null content description, so accessibility services read only the label
        // text.
        Icon(icone, contentDescription = null, modifier = Modifier.size(16.dp))
        // This gap separates the icon from the label.
        Spacer(Modifier.size(6.dp))
        // The label is held to one line without wrapping, so long text cannot grow the button past
        // its fixed height.
        Text(
            texto, fontSize = 14.sp, softWrap = false, maxLines = 1,
        )
    }
}
