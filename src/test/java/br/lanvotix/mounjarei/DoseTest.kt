/*
 * Tests the dose plan and the injection records. Two UI tests drive the Aplicação tab: one defines
 * and then edits a plan, the other registers, corrects and deletes a record. Both check what
 * DoseStore and AplicacaoStore hold and, for the plan, the alarm that Robolectric's AlarmManager
 * shadow holds. The remaining tests call Lembrete.proximaAplicacao, DoseUiState.atrasada and the
 * two stores directly with fixed inputs. The private helpers tap, type, confirm the latest
 * platform dialog and read the next alarm time. Every UI helper waits for idle, so the next
 * assertion sees the recomposed screen.
 */
package br.lanvotix.mounjarei

import android.app.AlarmManager
import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.content.Context
import android.content.DialogInterface
import android.os.Looper
import androidx.compose.ui.test.*
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import br.lanvotix.mounjarei.data.*
import br.lanvotix.mounjarei.data.Recorrencia.*
import br.lanvotix.mounjarei.notif.Lembrete
import br.lanvotix.mounjarei.ui.DoseUiState
import java.io.File
import java.util.Calendar.*
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
// Com a tela mais larga que config_prefDialogWidth (320dp), o Robolectric remede sem fim a janela
// de um AlertDialog com campo de texto e o Compose nunca fica ocioso.
@Config(qualifiers = "w320dp-h891dp")
class DoseTest {
    @get:Rule
    val regra = createEmptyComposeRule()
    /**
     * A getter, so each use reads the application of the running test.
     */
    private val app get() = Aparelho.app
    /**
     * 24 × 60 × 60 × 1000 = 86,400,000 ms.
     */
    private val DIA = 24L * 60 * 60 * 1000

    /**
     * Scrolling is attempted but its failure is ignored, for nodes that are not inside a
     * scrollable container.
     */
    private fun toque(texto: String) = regra.onNodeWithText(texto).apply { runCatching { performScrollTo() } }.performClick().also { regra.waitForIdle() }
    /**
     * Replacement, not typing, so earlier field content never mixes with the new value.
     */
    private fun escrever(campo: String, valor: String) = regra.onNodeWithText(campo).performTextReplacement(valor)
    private fun abaAplicacao() = regra.onNode(hasText("Aplicação") and hasClickAction()).performClick()
    /**
     * Clicks the positive button of the newest dialog, then drains the main looper so its callback
     * reaches the Compose state.
     */
    private fun confirmarDialogo() {
        (ShadowDialog.getLatestDialog() as android.app.AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }
    /**
     * The !! fails the test when no alarm is scheduled.
     */
    private fun alarme() = shadowOf(app.getSystemService(AlarmManager::class.java)).peekNextScheduledAlarm()!!.triggerAtTime

    @Test
    fun combinadoSalvoComLembreteEAtraso() {
        Aparelho.preparar()
        // A 5 mg record 12 days back is older than any of the intervals used below, which is why
        // the overdue notice is expected later.
        AplicacaoStore(app).add(Aplicacao(1, System.currentTimeMillis() - 12 * DIA, 5.0))
        var tela = Aparelho.abrir()
        abaAplicacao()
        toque("Definir o combinado")
        escrever("Dose", "2,5")
        toque("2× por semana")
        // Desmarca o dia de hoje (o padrão) e escolhe segunda e quinta.
        toque(listOf("Dom", "Seg", "Ter", "Qua", "Qui", "Sex", "Sáb")[getInstance().get(DAY_OF_WEEK) - 1])
        toque("Seg"); toque("Qui")
        // Flips the single toggleable node; the expected plan has true in the reminder position.
        regra.onNode(isToggleable()).performClick()
        toque("09:00")
        (ShadowDialog.getLatestDialog() as TimePickerDialog).updateTime(8, 30)
        confirmarDialogo()
        toque("Salvar")
        val plano = DoseStore(app).load()!!
        // Expected: 2.5 mg, twice a week on Monday and Thursday, the untouched default interval of
        // 7, reminder on at 08:30.
        assertEquals(PlanoDose(2.5, DUAS_POR_SEMANA, setOf(MONDAY, THURSDAY), 7, true, 8, 30), plano)
        assertEquals(Lembrete.proximaAplicacao(plano, null), alarme())

        // Reopening shows that the summary is rebuilt from storage, not from the state left by the
        // editor.
        tela.close(); tela = Aparelho.abrir()
        abaAplicacao()
        listOf("2,5 mg", "Segunda-feira e quinta-feira", "Lembrete às 08:30", "Próxima aplicação",
            "Já passou mais de um intervalo desde a última aplicação registrada.")
            .forEach { regra.onNodeWithText(it).assertExists() }

        toque("Editar")
        toque("A cada tantos dias")
        escrever("A cada", "10")
        toque("Salvar")
        regra.onNodeWithText("A cada 10 dias").assertExists()
        // The record is 12 days old, so with a 10-day interval the due date passed 2 days ago. The
        // screen is expected to show the next one 8 days ahead and still flag the delay.
        regra.onNodeWithText("Em 8 dias").assertExists()
        regra.onNodeWithText("Já passou mais de um intervalo", substring = true).assertExists()
        // The alarm must now agree with proximaAplicacao given the stored record's timestamp.
        assertEquals(Lembrete.proximaAplicacao(DoseStore(app).load()!!, AplicacaoStore(app).loadAll()[0].timestamp), alarme())
        tela.close()
    }

    @Test
    fun aplicacaoRegistradaCorrigidaEExcluida() {
        Aparelho.preparar()
        val tela = Aparelho.abrir()
        abaAplicacao()
        toque("Registrar aplicação")
        // 0 and 150 are both rejected with the same message and keep Salvar disabled.
        for (invalida in listOf("0", "150")) {
            escrever("Dose", invalida)
            regra.onNodeWithText("Informe a dose em mg, acima de zero.").assertExists()
            regra.onNodeWithText("Salvar").assertIsNotEnabled()
        }
        escrever("Dose", "5")
        regra.onNodeWithText("Informe a dose em mg, acima de zero.").assertDoesNotExist()
        val anteontem = getInstance().apply { add(DAY_OF_YEAR, -2) }
        // The date button is labelled with today's date in dd/MM/yy, so it is found by formatting
        // the current time.
        toque(java.text.SimpleDateFormat("dd/MM/yy").format(System.currentTimeMillis()))
        (ShadowDialog.getLatestDialog() as DatePickerDialog).updateDate(anteontem.get(YEAR), anteontem.get(MONTH), anteontem.get(DAY_OF_MONTH))
        confirmarDialogo()
        toque("Coxa"); toque("Direito")
        escrever("Marca", "Caneta A"); escrever("Lote", "AB123")
        toque("Validade (mês/ano)")
        (ShadowDialog.getLatestDialog() as DatePickerDialog).updateDate(2027, 5, 15)
        confirmarDialogo()
        toque("Salvar")
        regra.onNodeWithText("Coxa direito · Caneta A · lote AB123 · validade 06/2027", substring = true).assertExists()
        val salva = AplicacaoStore(app).loadAll().single()
        val validade = getInstance().apply { set(2027, 5, 1, 0, 0, 0); set(MILLISECOND, 0) }.timeInMillis
        assertEquals(Aplicacao(salva.id, salva.timestamp, 5.0, "Caneta A", "AB123", validade, LocalAplicacao.COXA, LadoAplicacao.DIREITO), salva)
        // Only the day of the year is compared, since the stored time of day comes from the form.
        assertEquals(anteontem.get(DAY_OF_YEAR), getInstance().apply { timeInMillis = salva.timestamp }.get(DAY_OF_YEAR))

        // A marca usada volta sugerida no registro seguinte.
        toque("Registrar aplicação")
        // The previous record's brand must appear on the new form.
        regra.onNodeWithText("Caneta A").assertExists()
        toque("Cancelar")

        regra.onNodeWithContentDescription("Ações da aplicação", substring = true).performClick()
        toque("Editar")
        escrever("Dose", "7,5")
        toque("Salvar")
        regra.onNodeWithText("7,5 mg").assertExists()
        // Editing must keep the id, time and other fields and change only the dose.
        assertEquals(salva.copy(doseMg = 7.5), AplicacaoStore(app).loadAll().single())

        regra.onNodeWithContentDescription("Ações da aplicação", substring = true).performClick()
        toque("Excluir")
        regra.onNodeWithText("Excluir este registro?").assertExists()
        toque("Excluir")
        regra.onNodeWithText("Nenhuma aplicação", ignoreCase = true).assertExists()
        assertEquals(emptyList<Aplicacao>(), AplicacaoStore(app).loadAll())
        tela.close()
    }

    @Test
    fun proximaAplicacaoPorRecorrencia() {
        fun em(dia: Int, hora: Int = 8, minuto: Int = 30) =
            getInstance().apply { set(2025, JUNE, dia, hora, minuto, 0); set(MILLISECOND, 0) }.timeInMillis
        // Calendar is lenient, so days outside the month roll over: em(-11) falls on 20 May and
        // em(-21) on 10 May.
        val agora = em(4, 10, 0) // quarta-feira, 10:00
        // The defaults are Monday, a 7-day interval, the reminder on and 08:30.
        fun plano(r: Recorrencia, dias: Set<Int> = setOf(MONDAY), intervalo: Int = 7, hora: Int = 8) =
            PlanoDose(2.5, r, dias, intervalo, true, hora, 30)
        // Expected cases. The next Monday from Wednesday is 9 June. A Wednesday plan whose 08:30
        // slot has already passed today moves to 11 June. An 11:00 slot today is still ahead.
        // Monday/Friday gives Friday 6 June. The 10-day plan gives 1 June + 10 = 11 June. A
        // monthly plan with no record gives agora itself.
        val casos = listOf(
            Lembrete.proximaAplicacao(plano(SEMANAL), null, agora) to em(9),
            Lembrete.proximaAplicacao(plano(SEMANAL, setOf(WEDNESDAY)), em(3), agora) to em(11),
            Lembrete.proximaAplicacao(plano(SEMANAL, setOf(WEDNESDAY), hora = 11), null, agora) to em(4, 11),
            Lembrete.proximaAplicacao(plano(DUAS_POR_SEMANA, setOf(MONDAY, FRIDAY)), null, agora) to em(6),
            Lembrete.proximaAplicacao(plano(QUINZENAL), em(-11), agora) to em(19),
            Lembrete.proximaAplicacao(plano(MENSAL), em(-21), agora) to em(9),
            Lembrete.proximaAplicacao(plano(PERSONALIZADA, intervalo = 10), em(1), agora) to em(11),
            Lembrete.proximaAplicacao(plano(PERSONALIZADA, intervalo = 10, hora = 11), null, agora) to em(4, 11),
            Lembrete.proximaAplicacao(plano(MENSAL), null, agora) to agora,
        )
        // The case index in the message identifies which entry failed.
        casos.forEachIndexed { i, (obtido, esperado) -> assertEquals("caso $i", esperado, obtido) }
    }

    @Test
    fun atrasadaConformeOIntervalo() {
        val agora = System.currentTimeMillis()
        // Each record sits one minute past whole days. For example, 7 days for a weekly plan is
        // just over the interval yet not late, while 8 days is late.
        fun atrasada(r: Recorrencia, diasAtras: Int?, dose: Double = 2.5, intervalo: Int = 10) = DoseUiState(
            PlanoDose(dose, r, setOf(MONDAY), intervalo, false, 9, 0),
            listOfNotNull(diasAtras?.let { Aplicacao(1, agora - it * DIA - 60_000, dose) }),
        ).atrasada
        // Weekly: 7 days no, 8 yes. Twice weekly: 5 no, 6 yes. Custom 10-day plan: 11 yes, 10 no.
        // With no record, or with a 0 mg dose, the plan is never late.
        assertEquals(
            listOf(false, true, false, true, true, false, false, false),
            listOf(
                atrasada(SEMANAL, 7), atrasada(SEMANAL, 8),
                atrasada(DUAS_POR_SEMANA, 5), atrasada(DUAS_POR_SEMANA, 6),
                atrasada(PERSONALIZADA, 11), atrasada(PERSONALIZADA, 10),
                atrasada(SEMANAL, null), atrasada(SEMANAL, 30, dose = 0.0),
            ),
        )
    }

    @Test
    fun doseStoreLeAChaveAntigaDiaSemana() {
        val prefs = app.getSharedPreferences("dose", Context.MODE_PRIVATE)
        assertEquals(null, DoseStore(app).load())
        // Writes only the old dose_mg and dia_semana keys.
        prefs.edit().putFloat("dose_mg", 5f).putInt("dia_semana", FRIDAY).commit()
        // The old keys load as a weekly plan on that day, with interval 7, the reminder off and
        // 09:00.
        assertEquals(PlanoDose(5.0, SEMANAL, setOf(FRIDAY), 7, false, 9, 0), DoseStore(app).load())
        val novo = PlanoDose(2.5, DUAS_POR_SEMANA, setOf(MONDAY, THURSDAY), 7, true, 8, 30)
        DoseStore(app).save(novo)
        assertEquals(novo, DoseStore(app).load())
    }

    @Test
    fun aplicacaoStoreOrdenaCorrigeExcluiESugereMarcas() {
        val store = AplicacaoStore(app)
        // The brand is stored with spaces; the record must come back unchanged, spaces included.
        val completa = Aplicacao(1, 1_000, 5.0, " Caneta A ", "L1", 2_000, LocalAplicacao.BRACO, LadoAplicacao.ESQUERDO, "nota")
        store.add(completa)
        store.add(Aplicacao(2, 3_000, 2.5, "Caneta A"))
        store.add(Aplicacao(3, 2_000, 2.5, "Caneta B"))
        // Loaded newest first by timestamp: 3000, 2000, 1000 gives ids 2, 3, 1.
        assertEquals(listOf(2L, 3L, 1L), store.loadAll().map { it.id })
        assertEquals(completa, store.loadAll().last())
        // The padded and plain spellings count as one brand.
        assertEquals(listOf("Caneta A", "Caneta B"), store.marcasUsadas())
        // After the update, record 3 has no brand and becomes the newest, so Caneta B is no longer
        // suggested.
        store.update(Aplicacao(3, 4_000, 7.5))
        assertEquals(listOf(3L, 2L, 1L), store.loadAll().map { it.id })
        assertEquals(listOf("Caneta A"), store.marcasUsadas())
        // delete returns the remaining records.
        assertEquals(listOf(3L, 1L), store.delete(2).map { it.id })
        // Um registro sem campo obrigatório não apaga os outros; um arquivo ilegível fica guardado de lado.
        val arquivo = File(app.filesDir, "aplicacoes.json")
        // Injects an entry with only an id ahead of the valid ones.
        arquivo.writeText(arquivo.readText().replaceFirst("[", "[{\"id\":9},"))
        assertEquals(listOf(1L), store.delete(3).map { it.id })
        arquivo.writeText("{quebrado")
        assertEquals(emptyList<Aplicacao>(), store.loadAll())
        store.add(completa)
        // After the unreadable file, an add must have moved its old contents to the .ilegivel
        // file.
        assertEquals("{quebrado", File(arquivo.path + ".ilegivel").readText())
    }
}
