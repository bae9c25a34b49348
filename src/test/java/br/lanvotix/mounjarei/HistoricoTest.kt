/*
 * Tests the weighing history. The top-level fixtures build four weighings at fixed distances in
 * the past, one of them typed. The UI tests open MainActivity on the Histórico tab and check the
 * period filter, that the chart choice survives a reopen, the limits on typed weighings, and
 * correcting and deleting through each row's menu. The store tests check MeasurementStore
 * ordering, unknown ids and damaged files. The last test checks that ScaleViewModel.editarPesagem
 * changes a weight only for typed weighings. Each test closes its activity in fechar, since an
 * open screen would stay in the Compose tree of the next test.
 */
package br.lanvotix.mounjarei

import android.app.TimePickerDialog
import android.content.DialogInterface
import android.os.Looper
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.*
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import br.lanvotix.mounjarei.body.BodyComposition
import br.lanvotix.mounjarei.data.Measurement
import br.lanvotix.mounjarei.data.MeasurementStore
import br.lanvotix.mounjarei.ui.ScaleViewModel
import java.util.Calendar
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog

/**
 * 24 × 60 × 60 × 1000 ms.
 */
private const val DIA = 86_400_000L

/**
 * Only three fields scale with the weight (×0.3, ×0.7, ×0.4); the rest are fixed.
 */
fun composicao(peso: Double) = BodyComposition(
    peso, 30.0, peso * 0.3, peso * 0.7, 70.0, peso * 0.4, 50.0, 3.0, 8.0, 18.0, 27.0, 1500, 40, null, null, null, null,
)

/** Pesagens de 2, 29, 31 e 91 dias atrás; a de 29 foi digitada, as outras vieram da balança. */
fun pesagens(agora: Long = System.currentTimeMillis()) = listOf(
    Measurement(1, agora - 2 * DIA, 80.0, 500f, composicao(80.0)),
    Measurement(2, agora - 29 * DIA, 81.0, 0f, null, manual = true),
    Measurement(3, agora - 31 * DIA, 83.0, 500f, composicao(83.0)),
    Measurement(4, agora - 91 * DIA, 86.0, 500f, composicao(86.0)),
)

// Campo de texto em diálogo não assenta com a tela mais larga que 320dp (robolectric#8460).
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w320dp-h1400dp")
class HistoricoTest {
    @get:Rule val regra = createEmptyComposeRule()
    // A getter, so each use creates a new store that reads what is on disk.
    private val store get() = MeasurementStore(Aparelho.app)

    private var tela: ActivityScenario<MainActivity>? = null

    // Uma tela que fica aberta continua na árvore do Compose no teste seguinte.
    @After fun fechar() { tela?.close() }

    // The previous scenario is closed first so only one activity's tree is searched.
    private fun abrirHistorico() {
        tela?.close()
        tela = Aparelho.abrir()
        regra.onNodeWithText("Histórico").performClick()
    }

    // The row may be below the fold, so the list is scrolled to its action button before clicking.
    private fun menu(peso: String, acao: String) {
        regra.onNode(hasScrollToNodeAction()).performScrollToNode(hasContentDescription("Ações da pesagem de $peso kg"))
        regra.onNodeWithContentDescription("Ações da pesagem de $peso kg").performClick()
        regra.onNodeWithText(acao).performClick()
    }

    // The time button is found by its HH:MM text; idling lets the picker dialog open before it is
    // read as the latest dialog.
    private fun hora(h: Int, m: Int) {
        regra.onNode(SemanticsMatcher("botão da hora") { no ->
            no.config.getOrNull(SemanticsProperties.Text)?.any { Regex("\\d\\d:\\d\\d").matches(it.text) } == true
        }).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        (ShadowDialog.getLatestDialog() as TimePickerDialog).apply {
            updateTime(h, m)
            getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        }
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun visivel(texto: String) = regra.onAllNodesWithText(texto).fetchSemanticsNodes().isNotEmpty()

    @Test
    fun periodoEGraficoLembradoAoReabrir() {
        Aparelho.preparar()
        pesagens().forEach { store.add(it) }
        abrirHistorico()
        regra.onNodeWithText("4 PESAGENS").assertExists()
        // All four weighings are within the default period.
        assertEquals(listOf(true, true, true), listOf("80,0", "83,0", "86,0").map(::visivel))
        // "3 meses" drops the 91-day-old weighing.
        regra.onNodeWithText("3 meses").performClick()
        regra.onNodeWithText("3 PESAGENS").assertExists()
        assertEquals(listOf(true, true, false), listOf("80,0", "83,0", "86,0").map(::visivel))
        // "Mês" keeps only the 2- and 29-day-old weighings; the typed 81,0 one is not in the
        // checked list.
        regra.onNodeWithText("Mês").performClick()
        regra.onNodeWithText("2 PESAGENS").assertExists()
        assertEquals(listOf(true, false, false), listOf("80,0", "83,0", "86,0").map(::visivel))

        regra.onNodeWithText("Linhas").performClick()
        regra.onNodeWithText("Peso, gordura e músculo").assertExists()
        // Of the two weighings left in the month view, only the one from the scale carries a
        // composition.
        regra.onNodeWithText("Só uma pesagem", substring = true).assertExists()

        // Reopening keeps the Linhas choice.
        abrirHistorico()
        regra.onNodeWithText("Peso, gordura e músculo").assertExists()
        regra.onNodeWithText("Cada linha tem", substring = true).assertExists()
        regra.onNodeWithText("Barras").performClick()
        regra.onNodeWithText("Do que o seu peso é feito").assertExists()
    }

    @Test
    fun adicionaPesagemDigitadaSoDentroDosLimites() {
        Aparelho.preparar()
        abrirHistorico()
        regra.onNodeWithText("+ adicionar").performClick()
        val peso = regra.onNode(hasSetTextAction())
        // 10 and 500 both fall outside 20–400 kg.
        for (ruim in listOf("10", "500")) {
            peso.performTextReplacement(ruim)
            regra.onNodeWithText("Informe um peso entre 20 e 400 kg.").assertExists()
            regra.onNodeWithText("Salvar").assertIsNotEnabled()
        }
        peso.performTextReplacement("72,5")
        // 23:59 today is still ahead except during that last minute.
        hora(23, 59) // falha só se o teste rodar no último minuto do dia
        regra.onNodeWithText("Essa hora ainda não chegou.").assertExists()
        regra.onNodeWithText("Salvar").assertIsNotEnabled()
        // 00:00 today has always passed, so Salvar enables.
        hora(0, 0)
        regra.onNodeWithText("Salvar").performClick()
        regra.onNodeWithText("00:00 · à mão").assertExists()
        val salva = store.loadAll().single()
        assertEquals(listOf(72.5, true), listOf(salva.weightKg, salva.manual))
    }

    @Test
    fun corrigeEApagaSoDepoisDeConfirmar() {
        Aparelho.preparar()
        pesagens().forEach { store.add(it) }
        abrirHistorico()
        // Weights appear with two decimals in the row labels; 81,00 is the typed weighing.
        menu("81,00", "Corrigir o peso")
        regra.onNode(hasSetTextAction()).performTextReplacement("78,4")
        hora(7, 15)
        regra.onNodeWithText("Salvar").performClick()
        regra.onNodeWithText("78,40 kg").assertExists()

        menu("80,00", "Corrigir o peso")
        // The 80,00 weighing came from the scale, so its weight field is disabled and only the
        // time changes.
        regra.onNodeWithText("80,00").assertIsNotEnabled()
        hora(6, 30)
        regra.onNodeWithText("Salvar").performClick()
        val porId = store.loadAll().associateBy { it.id }
        assertEquals(listOf(78.4, 80.0), listOf(porId[2]!!.weightKg, porId[1]!!.weightKg))
        assertEquals(listOf(7, 15, 6, 30), listOf(porId[2]!!, porId[1]!!).flatMap { horaMinuto(it.timestamp) })

        menu("83,00", "Apagar")
        regra.onNodeWithText("Excluir esta pesagem?").assertExists()
        regra.onNodeWithText("Cancelar").performClick()
        // Cancelling the prompt keeps all four records.
        assertEquals(4, store.loadAll().size)
        menu("83,00", "Apagar")
        regra.onNodeWithText("Excluir").performClick()
        regra.onNodeWithText("83,00 kg").assertDoesNotExist()
        assertEquals(listOf(1L, 2L, 4L), store.loadAll().map { it.id })
    }

    private fun horaMinuto(t: Long) = Calendar.getInstance().apply { timeInMillis = t }
        .let { listOf(it.get(Calendar.HOUR_OF_DAY), it.get(Calendar.MINUTE)) }

    @Test
    fun storeOrdenaERecusaIdDesconhecido() {
        // The weighings from 2, 29 and 31 days back, added out of order; they load newest first.
        val (m1, m2, m3, _) = pesagens()
        listOf(m2, m3, m1).forEach { store.add(it) }
        assertEquals(listOf(1L, 2L, 3L), store.loadAll().map { it.id })
        // Mudar a hora reordena; id desconhecido não muda nada, nem ao corrigir nem ao apagar.
        val ids = { l: List<Measurement> -> l.map { it.id } }
        // m3 moved to 1 ms after m1 becomes the newest.
        assertEquals(listOf(3L, 1L, 2L), ids(store.update(m3.copy(timestamp = m1.timestamp + 1))))
        // Ids that are not stored return the list unchanged.
        assertEquals(listOf(3L, 1L, 2L), ids(store.update(m1.copy(id = 99, weightKg = 1.0))))
        assertEquals(listOf(3L, 1L, 2L), ids(store.delete(99)))
        assertEquals(listOf(3L, 2L), ids(store.delete(1)))
        assertEquals(listOf(3L, 2L), ids(store.loadAll()))
        // Um registro sem campo obrigatório não apaga os outros; um arquivo ilegível fica guardado de lado.
        val arquivo = java.io.File(Aparelho.app.filesDir, "medicoes.json")
        // Injects an entry with only an id ahead of the valid ones.
        arquivo.writeText(arquivo.readText().replaceFirst("[", "[{\"id\":9},"))
        assertEquals(listOf(3L), ids(store.delete(2)))
        arquivo.writeText("{quebrado")
        // The unreadable file counts as empty, so the add leaves only m1, and the old text is
        // moved to the .ilegivel file.
        assertEquals(listOf(1L), ids(store.add(m1)))
        assertEquals("{quebrado", java.io.File(arquivo.path + ".ilegivel").readText())
    }

    @Test
    fun editarPesagemSoMudaOPesoDaDigitada() {
        pesagens().forEach { store.add(it) }
        val vm = ScaleViewModel(Aparelho.app)
        val quando = System.currentTimeMillis() - DIA
        // Record 1 came from the scale: its weight stays 80.0, but its new time of one day ago
        // makes it the newest.
        vm.editarPesagem(1, quando, 50.0)
        // Record 2 is typed, so both its weight and its time change.
        vm.editarPesagem(2, quando - 1, 70.0)
        // Unknown id 99 changes nothing.
        vm.editarPesagem(99, quando, 60.0)
        // The ViewModel state must match what is on disk.
        assertEquals(vm.state.value.measurements, store.loadAll())
        assertEquals(listOf(80.0, 70.0, 83.0, 86.0), store.loadAll().map { it.weightKg })
        assertEquals(quando, store.loadAll().first().timestamp)
    }
}
