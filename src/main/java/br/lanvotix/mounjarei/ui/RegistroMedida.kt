/*
 * A dialog for recording or editing a set of body measurements in centimetres at a chosen date and
 * time. RegistroMedida keeps each field's text in a state map keyed by TipoMedida and seeded from
 * `existente`. Flags derived from that map and from `stamp` drive the error messages, the Salvar
 * button and whether closing asks for confirmation. On save it parses the texts into a Medida for
 * `onSave`. CampoCm filters typed text before it reaches the map, and Escolha is the button that
 * opens the date and time pickers.
 */
package br.lanvotix.mounjarei.ui

import android.app.DatePickerDialog
import android.app.TimePickerDialog
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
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
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import br.lanvotix.mounjarei.data.Medida
import br.lanvotix.mounjarei.data.TipoMedida
import java.util.Calendar

/**
 * Inclusive range in cm checked by `ruim`, and it matches the "20 e 250" message shown under the
 * fields.
 */
private val ACEITO = 20.0..250.0

/**
 * Turns a stored value into field text with a comma separator, and null becomes an empty field. It
 * passes 1 as the digit count when round(d*100) is a multiple of 10, otherwise 2. For example,
 * 80.5 gives 8050, so 1, and 80.25 gives 8025, so 2. The same call also builds the baseline that
 * `houveMudanca` compares against.
 */
private fun inicial(d: Double?) =
    if (d == null) "" else d.fmt(if (Math.round(d * 100) % 10 == 0L) 1 else 2).replace(".", ",")

/**
 * With `existente` null the dialog creates a new record. Otherwise its fields and timestamp start
 * from that record and its id is reused on save.
 */
@Composable
fun RegistroMedida(
    onCancel: () -> Unit,
    onSave: (Medida) -> Unit,
    existente: Medida? = null,
) {
    val ctx = LocalContext.current
    // Starts at the record's timestamp, or at the current time for a new record.
    var stamp by remember { mutableLongStateOf(existente?.timestamp ?: System.currentTimeMillis()) }
    // Remembered without a key, so it is seeded only once, with one entry per TipoMedida. Being a
    // state map, each edit recomposes the dialog.
    val campos = remember {
        mutableStateMapOf<TipoMedida, String>().apply {
            TipoMedida.entries.forEach { put(it, inicial(existente?.let(it::de))) }
        }
    }
    // Selects what Silhueta highlights and which hint is shown. It changes whenever a field gains
    // focus.
    var foco by remember { mutableStateOf(TipoMedida.CINTURA) }
    // Set when Salvar is tapped and never cleared here, so the fields, pickers and buttons stay
    // disabled after saving.
    var salvando by remember { mutableStateOf(false) }
    var confirmarSaida by remember { mutableStateOf(false) }

    fun texto(t: TipoMedida) = campos[t] ?: ""

    // Campo vazio não é erro; só o que não vira número ou sai da faixa aceita.
    fun ruim(s: String) = s.isNotBlank() && s.numero().let { it == null || it !in ACEITO }

    // These flags are recomputed on every recomposition. Saving needs at least one filled field,
    // no invalid field, and a time that is not in the future.
    val algumInvalido = TipoMedida.entries.any { ruim(texto(it)) }
    val algumPreenchido = TipoMedida.entries.any { texto(it).isNotBlank() }
    val horaInvalida = stamp > System.currentTimeMillis()
    val podeSalvar = algumPreenchido && !algumInvalido && !horaInvalida
    // For a new record the timestamp baseline is `stamp` itself, so only a changed date or time
    // never counts as a change. Closing then exits without asking.
    val houveMudanca = TipoMedida.entries.any { texto(it) != inicial(existente?.let(it::de)) } ||
        stamp != (existente?.timestamp ?: stamp)

    // Closes at once when nothing changed; otherwise it opens the discard confirmation.
    fun fechar() {
        if (!houveMudanca) return onCancel()
        confirmarSaida = true
    }

    // While confirming, this dialog replaces the main one, and the early return skips the main
    // dialog. The remembered fields survive, so "continuar editando" brings them back unchanged.
    if (confirmarSaida) {
        AlertDialog(
            onDismissRequest = { confirmarSaida = false },
            title = ComposableSingletonsRegistroMedida.tituloDescartar,
            text = {
                Text(
                    if (existente == null) "As medidas não serão registradas."
                    else "O registro continua como estava."
                )
            },
            confirmButton = {
                TextButton(
                    onClick = { confirmarSaida = false; onCancel() },
                    colors = ButtonDefaults.textButtonColors(contentColor = VERMELHO),
                    content = ComposableSingletonsRegistroMedida.botaoDescartar,
                )
            },
            dismissButton = {
                TextButton(onClick = { confirmarSaida = false }, content = ComposableSingletonsRegistroMedida.botaoContinuarEditando)
            },
        )
        return
    }

    // Salvar builds a Medida whose blank fields parse to null. Because `podeSalvar` rules out
    // invalid text, every non-null value lies within ACEITO.
    AlertDialog(
        onDismissRequest = ::fechar,
        title = {
            Text(
                if (existente == null) "Novas medidas" else "Editar medidas",
                fontSize = 18.sp,
                fontWeight = FontWeight.SemiBold,
            )
        },
        text = {
            Column {
                Rotulo("Onde medir")
                Spacer(Modifier.height(4.dp))
                Silhueta(foco)
                Spacer(Modifier.height(4.dp))
                Text(
                    "${foco.rotulo}: ${foco.comoMedir}",
                    color = TINTA_MEDIA,
                    fontSize = 13.sp,
                    lineHeight = 18.sp,
                )
                Spacer(Modifier.height(16.dp))
                // Only this inner column scrolls, so the silhouette and hint stay in view.
                Column(Modifier.verticalScroll(rememberScrollState())) {
                    Rotulo("Quando")
                    Spacer(Modifier.height(8.dp))
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.Top,
                    ) {
                        Escolha(
                            texto = stamp.asShortDate(),
                            icone = Icons.Outlined.CalendarToday,
                            habilitado = !salvando,
                            modifier = Modifier.weight(1f),
                        ) {
                            val cal = Calendar.getInstance().apply { timeInMillis = stamp }
                            // Copies `stamp` into a fresh Calendar and sets only year, month and
                            // day, keeping the chosen time of day. Setting maxDate to now blocks
                            // future days, but a later hour today can still be picked and is
                            // caught by `horaInvalida`.
                            DatePickerDialog(
                                ctx,
                                { _, y, m, d ->
                                    stamp = Calendar.getInstance().apply { timeInMillis = stamp }
                                        .apply { set(y, m, d) }.timeInMillis
                                },
                                cal.get(Calendar.YEAR),
                                cal.get(Calendar.MONTH),
                                cal.get(Calendar.DAY_OF_MONTH),
                            ).apply { datePicker.maxDate = System.currentTimeMillis() }.show()
                        }
                        Escolha(
                            texto = stamp.asTime(),
                            icone = Icons.Outlined.Schedule,
                            habilitado = !salvando,
                            modifier = Modifier.weight(1f),
                        ) {
                            val cal = Calendar.getInstance().apply { timeInMillis = stamp }
                            // Replaces hour and minute and zeroes the seconds, with the date left
                            // as it was; `true` selects 24-hour mode.
                            TimePickerDialog(
                                ctx,
                                { _, h, min ->
                                    stamp = Calendar.getInstance().apply { timeInMillis = stamp }
                                        .apply { set(Calendar.HOUR_OF_DAY, h); set(Calendar.MINUTE, min); set(Calendar.SECOND, 0) }
                                        .timeInMillis
                                },
                                cal.get(Calendar.HOUR_OF_DAY),
                                cal.get(Calendar.MINUTE),
                                true,
                            ).show()
                        }
                    }
                    // `horaInvalida` compares against the clock at composition time, so a time
                    // that was in the future can later become valid.
                    if (horaInvalida) {
                        Spacer(Modifier.height(6.dp))
                        Text("Essa hora ainda não chegou.", color = VERMELHO, fontSize = 13.sp)
                    }
                    Spacer(Modifier.height(16.dp))
                    Rotulo("Centímetros")
                    Spacer(Modifier.height(8.dp))
                    // One field per TipoMedida in enum order. Focusing a field moves `foco`, and
                    // each edit writes straight into `campos`.
                    TipoMedida.entries.forEachIndexed { i, t ->
                        if (i > 0) Spacer(Modifier.height(10.dp))
                        CampoCm(
                            rotulo = t.rotulo,
                            valor = texto(t),
                            erro = ruim(texto(t)),
                            habilitado = !salvando,
                            onFoco = { foco = t },
                            onChange = { campos[t] = it },
                        )
                    }
                    // One shared message covers every invalid field; the fields themselves are
                    // marked individually through `erro`.
                    if (algumInvalido) {
                        Spacer(Modifier.height(6.dp))
                        Text("Use valores entre 20 e 250 cm.", color = VERMELHO, fontSize = 13.sp)
                    }
                    Spacer(Modifier.height(12.dp))
                    Text(
                        "Meça sempre no mesmo ponto e no mesmo horário — a cintura muda de um dedo ao longo do dia, e isso basta para confundir a comparação.",
                        color = TINTA_FRACA,
                        fontSize = 13.sp,
                        lineHeight = 18.sp,
                    )
                }
            }
        },
        confirmButton = {
            TextButton(
                onClick = {
                    salvando = true
                    onSave(
                        Medida(
                            id = existente?.id ?: System.currentTimeMillis(),
                            timestamp = stamp,
                            cinturaCm = texto(TipoMedida.CINTURA).numero(),
                            quadrilCm = texto(TipoMedida.QUADRIL).numero(),
                            peitoralCm = texto(TipoMedida.PEITORAL).numero(),
                            bracoCm = texto(TipoMedida.BRACO).numero(),
                            coxaCm = texto(TipoMedida.COXA).numero(),
                        )
                    )
                },
                enabled = podeSalvar && !salvando,
            ) {
                // Shows "Processando…" from the tap on, since `salvando` is never reset here.
                Text(
                    if (salvando) "Processando…" else "Salvar",
                    fontWeight = FontWeight.SemiBold,
                )
            }
        },
        dismissButton = {
            TextButton(onClick = ::fechar, enabled = !salvando, content = ComposableSingletonsRegistroMedida.botaoCancelar)
        },
        shape = RoundedCornerShape(20.dp),
    )
}

// Aceita vírgula como separador decimal.
private fun String.numero(): Double? = replace(',', '.').toDoubleOrNull()

/** Só deixa entrar dígitos, vírgula e ponto, até cinco caracteres. */
@Composable
private fun CampoCm(
    rotulo: String,
    valor: String,
    erro: Boolean,
    habilitado: Boolean,
    onFoco: () -> Unit,
    onChange: (String) -> Unit,
) {
    // Remembered per `onChange` so the filtering lambda is not rebuilt on every recomposition. For
    // example, "123,456" becomes "123,4". Repeated separators such as "1,2.3" pass the filter, but
    // `numero` cannot parse them, so the field is marked as an error.
    val normaliza = remember(onChange) {
        { novo: String -> onChange(novo.filter { it.isDigit() || it == ',' || it == '.' }.take(5)) }
    }
    // `campoQueSeSeleciona` supplies the field's value, change handler and modifier, and hands
    // typed text to `normaliza`.
    val campo = campoQueSeSeleciona(valor, onTexto = normaliza)

    OutlinedTextField(
        value = campo.valor,
        onValueChange = campo.onValueChange,
        modifier = campo.modifier.onFocusChanged { if (it.isFocused) onFoco() },
        enabled = habilitado,
        label = { Text(rotulo) },
        suffix = ComposableSingletonsRegistroMedida.sufixoCm,
        isError = erro,
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
        singleLine = true,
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
 * Outlined button showing an icon and one line of text. The dialog uses it to open the date and
 * time pickers through `onClick`.
 */
@Composable
private fun Escolha(
    texto: String,
    icone: ImageVector,
    habilitado: Boolean,
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
) {
    OutlinedButton(
        onClick = onClick,
        enabled = habilitado,
        modifier = modifier.height(46.dp),
        shape = RoundedCornerShape(12.dp),
        colors = ButtonDefaults.outlinedButtonColors(contentColor = TINTA),
    ) {
        // The icon is decorative, so it has no content description; the text carries the meaning.
        Icon(icone, null, modifier = Modifier.size(16.dp))
        Spacer(Modifier.size(6.dp))
        Text(texto, fontSize = 14.sp, maxLines = 1, softWrap = false)
    }
}
