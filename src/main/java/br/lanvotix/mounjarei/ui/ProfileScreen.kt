/*
 * Renders the profile form and the app settings as one scrolling list. Form fields are local state
 * seeded from state.perfil and re-seeded when it changes. Validity and a changed flag are
 * recomputed on every recomposition and gate Salvar, which builds a Perfil and hands it to
 * onSalvar. Age comes from either a date chosen in the platform DatePickerDialog or a typed
 * number, with a toggle between the two. The remaining sections forward events: the diagnostic
 * switch, the XLS import (read into bytes here, result shown as a dialog), appearance, and update
 * check, download and install.
 */
package br.lanvotix.mounjarei.ui

import android.app.DatePickerDialog
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.outlined.CalendarToday
import androidx.compose.material.icons.outlined.FileDownload
import androidx.compose.material.icons.outlined.FileUpload
import androidx.compose.material.icons.outlined.Refresh
import androidx.compose.material.icons.outlined.SystemUpdate
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import br.lanvotix.mounjarei.atualizacao.EstadoAtualizacao
import br.lanvotix.mounjarei.atualizacao.VersaoDisponivel
import br.lanvotix.mounjarei.body.BodyCompositionCalculator
import br.lanvotix.mounjarei.body.Sex
import br.lanvotix.mounjarei.data.Aparencia
import br.lanvotix.mounjarei.data.Perfil
import br.lanvotix.mounjarei.data.ResultadoImportacao
import java.util.Calendar

/**
 * Perfil: sexo, altura e idade (que entram na bioimpedância), mais as
 * preferências do app — modo diagnóstico, importação do .xls da OKOK,
 * aparência e atualizações.
 *
 * O formulário só grava em Salvar; até lá, o que foi mexido fica aqui.
 */
@Composable
fun ProfileScreen(
    state: ScaleUiState,
    atualizacao: EstadoAtualizacao,
    versaoInstalada: String,
    onSalvar: (Perfil) -> Unit,
    onAparencia: (Aparencia) -> Unit,
    onAlternarDiagnostico: () -> Unit,
    onImportar: (ByteArray) -> Unit,
    onFecharImportacao: () -> Unit,
    onVerificarAtualizacao: () -> Unit,
    onBaixar: (VersaoDisponivel) -> Unit,
    onInstalar: (EstadoAtualizacao.Pronta) -> Unit,
) {
    // Needed by DatePickerDialog and by the content resolver that reads the imported file.
    val contexto = LocalContext.current
    // Null until a profile has been saved; the checks below treat null as nothing to compare with.
    val perfil = state.perfil

    // The form is keyed on the saved profile, so a save (or a profile loaded from outside) reseeds
    // every field and the form stops counting as changed.
    var sexo by remember(perfil) { mutableStateOf(perfil?.sexo) }
    // Height and typed age are kept as raw text so empty or partial input can be shown; they are
    // parsed on every recomposition.
    var alturaTexto by remember(perfil) { mutableStateOf(perfil?.alturaCm?.toString() ?: "") }
    var nascimento by remember(perfil) { mutableStateOf(perfil?.nascimento) }
    var idadeTexto by remember(perfil) { mutableStateOf(perfil?.idadeInformada?.toString() ?: "") }
    // Sem data de nascimento salva, mas com idade digitada, o formulário abre no modo de digitar.
    var digitarIdade by remember(perfil) {
        // Example: a saved profile with idadeInformada 40 and no birth date opens in typing mode;
        // a saved birth date, or no profile at all, opens on the date button.
        mutableStateOf(perfil != null && perfil.nascimento == null && perfil.idadeInformada != null)
    }

    // Blank fields show no error, but Salvar stays disabled until each one is valid. Both ranges
    // are inclusive.
    val alturaCm = alturaTexto.toIntOrNull()
    // Examples: "175" is valid; "99" parses but is out of range, so alturaInvalida is true and the
    // warning shows; "" parses to null, so it is invalid yet shows no warning.
    val alturaValida = alturaCm != null && alturaCm in 100..250
    val alturaInvalida = alturaTexto.isNotBlank() && !alturaValida
    val idadeDigitada = idadeTexto.toIntOrNull()
    val idadeNaFaixa = idadeDigitada != null && idadeDigitada in Perfil.IDADE_ACEITA
    // Flagged only in typing mode, so leftover text from that mode is never marked in date mode.
    val idadeInvalida = digitarIdade && idadeTexto.isNotBlank() && !idadeNaFaixa
    // Only the source for the current mode counts; the other one is kept but not saved.
    val idadeValida = if (digitarIdade) idadeNaFaixa else nascimento != null

    // "Alterado" compara com o perfil salvo. Sem perfil, basta ter algo preenchido.
    val alterado = if (perfil == null) {
        // With no saved profile, any typed or picked value counts as a change, even one that is
        // not yet valid.
        sexo != null || alturaTexto.isNotBlank() || nascimento != null || idadeTexto.isNotBlank()
    } else {
        // Example: with a birth date saved, switching to typing mode counts as a change at once,
        // because saving would drop the date; Salvar still stays off until a valid age is typed.
        // In date mode, a leftover typed age is not compared.
        sexo != perfil.sexo || alturaCm != perfil.alturaCm || (
            if (digitarIdade) perfil.nascimento != null || idadeDigitada != perfil.idadeInformada
            else nascimento != perfil.nascimento
        )
    }
    // Copied into a val because a delegated var cannot be smart-cast; the null check in Salvar's
    // onClick then yields a non-null Sex.
    val sexoEscolhido = sexo
    // All four must hold: a valid form identical to the saved profile keeps Salvar disabled
    // because alterado is false.
    val podeSalvar = sexoEscolhido != null && alturaValida && idadeValida && alterado

    // maxDate impede escolher uma data futura. Sem data ainda, o calendário abre 30 anos atrás.
    val escolherNascimento = {
        val c = Calendar.getInstance()
        val atual = nascimento
        if (atual != null) c.timeInMillis = atual else c.add(Calendar.YEAR, -30)
        val dialogo = DatePickerDialog(contexto, { _, ano, mes, dia ->
            // Meia-noite local do dia escolhido.
            nascimento = Calendar.getInstance().apply { clear(); set(ano, mes, dia) }.timeInMillis
            // A data de nascimento vale mais que a idade digitada.
            idadeTexto = ""
        }, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH))
        dialogo.datePicker.maxDate = System.currentTimeMillis()
        dialogo.show()
    }

    // O seletor de arquivos aceita qualquer tipo: o .xls da OKOK nem sempre chega com o MIME certo.
    val escolherArquivo = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) {
            // A file the provider can't open is ignored rather than crashing the screen.
            val bytes = runCatching {
                // openInputStream can return null, which also ends as null bytes; the whole file
                // is read into memory before onImportar gets it.
                contexto.contentResolver.openInputStream(uri)?.use { it.readBytes() }
            }.getOrNull()
            // A cancelled picker (null uri) and an unreadable file both stop here, with no call
            // and no message.
            if (bytes != null) onImportar(bytes)
        }
    }

    // Resultado da importação: some só quando a pessoa fecha o diálogo.
    when (val resultado = state.importacao) {
        is ResultadoImportacao.Pronto -> {
            // Copied to locals so the null checks in the text slot can smart-cast them.
            val de = resultado.de
            val ate = resultado.ate
            // Title example: importadas 1 and repetidas 3 give "1 pesagem nova, 3 repetidas"; zero
            // takes the plural, "0 pesagens novas". The dialog is drawn while state.importacao is
            // non-null, and both dismissal paths call onFecharImportacao.
            AlertDialog(
                onDismissRequest = onFecharImportacao,
                confirmButton = {
                    TextButton(onClick = onFecharImportacao, content = ComposableSingletonsProfileScreen.botaoPronto)
                },
                title = {
                    Text(
                        "${contagem(resultado.importadas, "pesagem nova", "pesagens novas")}, " +
                            contagem(resultado.repetidas, "repetida", "repetidas"),
                        fontWeight = FontWeight.SemiBold,
                    )
                },
                text = {
                    // de and ate are null when the file had no weighings, so there is no period.
                    if (de != null && ate != null) {
                        Text("Período: ${de.asShortDate()} a ${ate.asShortDate()}")
                    }
                },
            )
        }
        is ResultadoImportacao.Falhou -> AlertDialog(
            onDismissRequest = onFecharImportacao,
            confirmButton = {
                TextButton(onClick = onFecharImportacao, content = ComposableSingletonsProfileScreen.botaoEntendi)
            },
            title = ComposableSingletonsProfileScreen.tituloFalhaImportacao,
            text = { Text(resultado.motivo) },
        )
        // No import result, no dialog.
        null -> Unit
    }

    // The dialogs above are composed alongside this list, not as items of it.
    LazyColumn(
        modifier = Modifier.fillMaxSize().background(FUNDO),
        contentPadding = PaddingValues(bottom = 24.dp),
    ) {
        // The fixed items pass shared lambda instances from ComposableSingletonsProfileScreen as
        // their content.
        item(content = ComposableSingletonsProfileScreen.titulo)
        item(content = ComposableSingletonsProfileScreen.introducao)

        item(content = ComposableSingletonsProfileScreen.rotuloSeusDados)
        item {
            Box(Modifier.padding(horizontal = 16.dp)) {
                // One card holds the height field and its warning, then either the age field or
                // the date button, then the mode toggle and the estimated-age note.
                Cartao {
                    // Só dígitos, até três ("250").
                    Campo(
                        valor = alturaTexto,
                        onChange = { novo -> alturaTexto = novo.filter { it.isDigit() }.take(3) },
                        rotulo = "Altura (cm)",
                        habilitado = true,
                        erro = alturaInvalida,
                        teclado = KeyboardType.Number,
                        selecionaTudo = true,
                    )
                    // Appears only for non-blank text that fails the 100..250 check.
                    if (alturaInvalida) AvisoDoCampo("Informe a altura em cm, entre 100 e 250.")

                    Spacer(Modifier.height(16.dp))
                    if (digitarIdade) {
                        // Same filter as height: pasting "35 anos" leaves "35", and a fourth digit
                        // is dropped.
                        Campo(
                            valor = idadeTexto,
                            onChange = { novo -> idadeTexto = novo.filter { it.isDigit() }.take(3) },
                            rotulo = "Idade (anos)",
                            habilitado = true,
                            erro = idadeInvalida,
                            teclado = KeyboardType.Number,
                            selecionaTudo = true,
                        )
                        // Shown only in typing mode, for non-blank text outside
                        // Perfil.IDADE_ACEITA.
                        if (idadeInvalida) AvisoDoCampo("A idade precisa estar entre 10 e 120 anos.")
                    } else {
                        NomeDoCampo("Data de nascimento")
                        // The label shows the chosen date, or a prompt while none is set.
                        OutlinedButton(
                            onClick = escolherNascimento,
                            modifier = Modifier.fillMaxWidth().height(46.dp),
                            shape = RoundedCornerShape(12.dp),
                            colors = ButtonDefaults.outlinedButtonColors(contentColor = TINTA),
                        ) {
                            Icon(Icons.Outlined.CalendarToday, null, modifier = Modifier.size(16.dp))
                            Spacer(Modifier.size(7.dp))
                            Text(nascimento?.asShortDate() ?: "Escolher a data", fontSize = 15.sp)
                        }
                    }
                    // Trocar de modo não apaga nada; Salvar grava só a fonte do modo atual.
                    TextButton(onClick = { digitarIdade = !digitarIdade }) {
                        Text(
                            if (digitarIdade) "Usar a data de nascimento" else "Digitar a idade",
                            color = ACENTO,
                            fontSize = 14.sp,
                        )
                    }
                    // A idade digitada envelhece com o calendário: idadeEm() soma os anos desde
                    // que ela foi informada.
                    if (perfil != null && perfil.idadeEstimada && perfil.idadeInformada != null) {
                        // Reads the saved profile, not the form, so it shows what was last saved
                        // even while edits are pending.
                        Text(
                            "Idade informada: ${perfil.idadeEm()} anos (estimada pela data em que foi dita)",
                            color = TINTA_FRACA,
                            fontSize = 13.sp,
                            lineHeight = 18.sp,
                        )
                    }
                }
            }
        }

        item(content = ComposableSingletonsProfileScreen.rotuloSexo)
        item {
            Box(Modifier.padding(horizontal = 16.dp)) {
                // -1 marks that no sex has been chosen yet; any index other than 0 maps to
                // MASCULINO.
                Segmentado(
                    opcoes = listOf("Feminino", "Masculino"),
                    escolhida = when (sexo) {
                        Sex.FEMININO -> 0
                        Sex.MASCULINO -> 1
                        null -> -1
                    },
                    onEscolher = { i -> sexo = if (i == 0) Sex.FEMININO else Sex.MASCULINO },
                )
            }
        }

        item {
            Box(Modifier.padding(start = 16.dp, top = 20.dp, end = 16.dp)) {
                // The button is enabled only when podeSalvar holds; the onClick repeats the
                // non-null checks so Perfil gets non-null values. Date mode drops the typed age
                // and typing mode drops the date, so only one age source is saved.
                BotaoPrincipal(
                    "Salvar",
                    Icons.Filled.Check,
                    onClick = {
                        val idade = if (digitarIdade) idadeDigitada else null
                        if (sexoEscolhido != null && alturaCm != null) {
                            onSalvar(
                                Perfil(
                                    sexo = sexoEscolhido,
                                    alturaCm = alturaCm,
                                    nascimento = if (digitarIdade) null else nascimento,
                                    idadeInformada = idade,
                                    // The same typed age keeps the moment it was first given, so
                                    // it goes on aging from there instead of restarting today.
                                    idadeInformadaEm = when {
                                        // Example: age 40 saved at moment T and saved again as 40
                                        // keeps T; typing 41 stamps the current time; date mode
                                        // stores null.
                                        idade == null -> null
                                        perfil != null && idade == perfil.idadeInformada -> perfil.idadeInformadaEm
                                        else -> System.currentTimeMillis()
                                    },
                                ),
                            )
                        }
                    },
                    habilitado = podeSalvar,
                )
            }
        }
        // Shown whenever alterado holds, whether or not Salvar is enabled.
        if (alterado) item(content = ComposableSingletonsProfileScreen.avisoNaoSalvo)
        // O aviso só faz sentido quando já há pesagens calculadas com o perfil anterior.
        if (perfil != null) item(content = ComposableSingletonsProfileScreen.avisoRecalculo)

        item(content = ComposableSingletonsProfileScreen.rotuloAvancado)
        item {
            Box(Modifier.padding(horizontal = 16.dp)) {
                Grupo {
                    Row(
                        Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 6.dp),
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Text("Modo diagnóstico", color = TINTA, fontSize = 16.sp)
                        // The new value is ignored: the switch only requests a toggle and moves
                        // once state.diagnosticMode changes.
                        Switch(
                            checked = state.diagnosticMode,
                            onCheckedChange = { onAlternarDiagnostico() },
                            colors = SwitchDefaults.colors(checkedTrackColor = ACENTO),
                        )
                    }
                    Separador()
                    // Shows the version reported by the body composition calculator.
                    Text(
                        "Algoritmo de composição: ${BodyCompositionCalculator.algorithmVersion()}",
                        modifier = Modifier.padding(horizontal = 16.dp, vertical = 12.dp),
                        color = TINTA_FRACA,
                        fontSize = 13.sp,
                    )
                }
            }
        }

        // This section holds only the import button.
        item(content = ComposableSingletonsProfileScreen.rotuloDados)
        item {
            Box(Modifier.padding(horizontal = 16.dp)) {
                // BotaoSecundario has no enabled flag, so while importing the click does nothing.
                BotaoSecundario(
                    if (state.importando) "Importando…" else "Importar do app da OKOK (.xls)",
                    Icons.Outlined.FileUpload,
                    onClick = { if (!state.importando) escolherArquivo.launch("*/*") },
                )
            }
        }

        item(content = ComposableSingletonsProfileScreen.rotuloAparencia)
        item {
            Box(Modifier.padding(horizontal = 16.dp)) {
                // Options come from Aparencia.entries in declaration order, so the current value's
                // ordinal and the index passed back both point into the same list.
                Segmentado(
                    opcoes = Aparencia.entries.map { it.rotulo },
                    escolhida = state.aparencia.ordinal,
                    onEscolher = { i -> onAparencia(Aparencia.entries[i]) },
                )
            }
        }
        item(content = ComposableSingletonsProfileScreen.notaAparencia)

        item(content = ComposableSingletonsProfileScreen.rotuloSobre)
        item {
            Box(Modifier.padding(horizontal = 16.dp)) {
                Grupo {
                    ItemValor("Versão instalada", versaoInstalada)
                    Separador()
                    // Download progress appears as a truncated percentage: progresso 0.456 reads
                    // "Baixando… 45%".
                    Column(Modifier.padding(16.dp)) {
                        // A ação do momento: baixar, acompanhar o download, instalar ou verificar.
                        when (atualizacao) {
                            is EstadoAtualizacao.Disponivel -> BotaoPrincipal(
                                "Baixar a versão ${atualizacao.versao.versionName}",
                                Icons.Outlined.FileDownload,
                                onClick = { onBaixar(atualizacao.versao) },
                            )
                            is EstadoAtualizacao.Baixando -> Text(
                                "Baixando… ${(atualizacao.progresso * 100).toInt()}%",
                                color = TINTA_MEDIA,
                                fontSize = 15.sp,
                            )
                            is EstadoAtualizacao.Pronta -> BotaoPrincipal(
                                "Instalar a versão ${atualizacao.versao.versionName}",
                                Icons.Outlined.SystemUpdate,
                                onClick = { onInstalar(atualizacao) },
                            )
                            else -> {
                                // Covers every state not matched above; during Verificando the
                                // label changes and clicks are ignored, so a second check cannot
                                // start from this button.
                                val verificando = atualizacao == EstadoAtualizacao.Verificando
                                BotaoSecundario(
                                    if (verificando) "Verificando…" else "Verificar atualizações",
                                    Icons.Outlined.Refresh,
                                    onClick = { if (!verificando) onVerificarAtualizacao() },
                                )
                            }
                        }
                        // Linha de situação, abaixo da ação. Quieto, Verificando e Baixando não
                        // têm o que dizer aqui.
                        when (atualizacao) {
                            // This line complements the action above: Disponivel repeats the
                            // version and adds its notes, and Falhou shows the reason in VERMELHO.
                            EstadoAtualizacao.EmDia -> LinhaDeSituacao("Você está na versão mais recente.")
                            is EstadoAtualizacao.Disponivel -> {
                                LinhaDeSituacao("Versão ${atualizacao.versao.versionName} disponível.")
                                // The notes and their spacer appear only when the announced
                                // version carries notes.
                                atualizacao.versao.notas?.let { notas ->
                                    Spacer(Modifier.height(4.dp))
                                    Text(notas, color = TINTA_FRACA, fontSize = 13.sp, lineHeight = 18.sp)
                                }
                            }
                            is EstadoAtualizacao.Pronta ->
                                LinhaDeSituacao("Versão ${atualizacao.versao.versionName} baixada e pronta para instalar.")
                            is EstadoAtualizacao.Falhou -> LinhaDeSituacao(atualizacao.motivo, VERMELHO)
                            else -> Unit
                        }
                    }
                }
            }
        }
        item(content = ComposableSingletonsProfileScreen.notaPrivacidade)
    }
}

// "1 pesagem nova" / "3 pesagens novas".
private fun contagem(n: Int, singular: String, plural: String): String =
    if (n == 1) "1 $singular" else "$n $plural"

// Nome acima de um campo do formulário.
@Composable
private fun NomeDoCampo(texto: String) {
    Text(texto, color = TINTA_MEDIA, fontSize = 14.sp, modifier = Modifier.padding(bottom = 6.dp))
}

// Mensagem de erro logo abaixo de um campo.
@Composable
private fun AvisoDoCampo(texto: String) {
    // The spacer is built in, so callers only place the warning right after the field.
    Spacer(Modifier.height(6.dp))
    Text(texto, color = VERMELHO, fontSize = 13.sp)
}

// Uma linha de texto sobre a situação da atualização.
@Composable
private fun LinhaDeSituacao(texto: String, cor: Color = TINTA_MEDIA) {
    // Defaults to TINTA_MEDIA; the failure line passes VERMELHO.
    Spacer(Modifier.height(10.dp))
    Text(texto, color = cor, fontSize = 14.sp, lineHeight = 20.sp)
}
