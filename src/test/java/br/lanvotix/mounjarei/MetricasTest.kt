/*
 * Covers the Métricas tab and its data layer. UI tests check the empty card against the latest
 * weighing's body composition, and the body-measurement form with its variation arrows,
 * waist-to-hip ratio, edit, delete and range validation. Store tests check that `MedidaStore`
 * sorts newest first, ignores unknown ids and survives bad records or an unreadable file.
 * `MedidaUiState` tests check series, balance and ratio. The screen scenario is kept in `tela` and
 * closed before every reopen and after each test, so only one activity is alive at a time.
 */
package br.lanvotix.mounjarei

import androidx.compose.ui.test.*
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import br.lanvotix.mounjarei.data.Measurement
import br.lanvotix.mounjarei.data.MeasurementStore
import br.lanvotix.mounjarei.data.Medida
import br.lanvotix.mounjarei.data.MedidaStore
import br.lanvotix.mounjarei.data.TipoMedida.CINTURA
import br.lanvotix.mounjarei.data.TipoMedida.PEITORAL
import br.lanvotix.mounjarei.ui.MedidaUiState
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w320dp-h1400dp") // ver HistoricoTest
class MetricasTest {
    @get:Rule val regra = createEmptyComposeRule()
    /**
     * A getter, so each use builds a store that reads the file as it is now.
     */
    private val store get() = MedidaStore(Aparelho.app)
    private var tela: ActivityScenario<MainActivity>? = null

    @After fun fechar() { tela?.close() }

    private fun abrirMetricas() {
        // The previous activity is closed first, and the new one reads the stores again, so data
        // added in between appears.
        tela?.close()
        tela = Aparelho.abrir()
        regra.onNodeWithText("Métricas").performClick()
    }

    private fun campo(rotulo: String, valor: String) =
        regra.onNode(hasSetTextAction() and hasText(rotulo)).performTextReplacement(valor)

    private fun menu(linha: Int, acao: String) {
        // Matches the content description by substring and picks a row by index. Row 0 is the
        // newest entry, since the store lists newest first.
        regra.onAllNodesWithContentDescription("Ações das medidas", substring = true)[linha].performClick()
        regra.onNodeWithText(acao).performClick()
    }

    @Test
    fun composicaoDaUltimaPesagemOuCartaoVazio() {
        Aparelho.preparar()
        abrirMetricas()
        regra.onNodeWithText("Nada para mostrar ainda").assertExists()
        MeasurementStore(Aparelho.app).add(Measurement(1, System.currentTimeMillis(), 80.0, 500f, composicao(80.0)))
        abrirMetricas()
        regra.onNodeWithText("Nada para mostrar ainda").assertDoesNotExist()
        // 24,00 kg is 30,0% of the 80 kg weighing, shown with a comma in the Brazilian format.
        listOf("Gordura corporal", "30,0%", "24,00 kg", "1500 kcal/dia").forEach { regra.onNodeWithText(it).assertExists() }
    }

    @Test
    fun medidasComGraficoRelacaoEdicaoEExclusao() {
        Aparelho.preparar()
        abrirMetricas()
        for (cintura in listOf("90", "87,5")) {
            regra.onNodeWithText("+ Nova medida").performClick()
            campo("Cintura", cintura)
            campo("Quadril", "100")
            regra.onNodeWithText("Salvar").performClick()
        }
        // Waist went from 90 to 87,5 and hip stayed at 100, so each type shows first → last. The
        // ratio 87.5 / 100 = 0.875 appears rounded as 0,88.
        listOf("90,0 →", "87,5 cm", "100,0 →", "100,0 cm", "0,88", "2 TOMADAS")
            .forEach { regra.onNodeWithText(it).assertExists() }

        // Row 0 is the 87,5 entry; changing it to 85 makes the latest ratio 85 / 100 = 0,85.
        menu(0, "Editar")
        campo("Cintura", "85")
        regra.onNodeWithText("Salvar").performClick()
        regra.onNodeWithText("Cintura 85,0 · Quadril 100,0").assertExists()
        regra.onNodeWithText("0,85").assertExists()

        // Row 1 is the older 90 entry. The dialog asks first, and the store still holds two
        // entries until Excluir is confirmed.
        menu(1, "Excluir")
        regra.onNodeWithText("Excluir estas medidas?").assertExists()
        assertEquals(2, store.loadAll().size)
        regra.onNodeWithText("Excluir").performClick()
        regra.onNodeWithText("1 TOMADA").assertExists()
        assertEquals(listOf(85.0 to 100.0), store.loadAll().map { it.cinturaCm to it.quadrilCm })

        regra.onNodeWithText("+ Nova medida").performClick()
        // 10 and 300 fall just outside the allowed 20–250 cm range, so each shows the message and
        // disables saving.
        for (ruim in listOf("10", "300")) {
            campo("Cintura", ruim)
            regra.onNodeWithText("Use valores entre 20 e 250 cm.").assertExists()
            regra.onNodeWithText("Salvar").assertIsNotEnabled()
        }
    }

    @Test
    fun storeOrdenaERecusaIdDesconhecido() {
        // Ids 1, 2 and 3 get timestamps 1000, 2000 and 3000.
        val (a, b, c) = listOf(1L, 2L, 3L).map { Medida(it, it * 1000, cinturaCm = 90.0) }
        listOf(b, c, a).forEach { store.add(it) }
        val ids = { l: List<Medida> -> l.map { it.id } }
        // Inserted out of order, but returned newest first by timestamp.
        assertEquals(listOf(3L, 2L, 1L), ids(store.loadAll()))
        // Moving `a` to 9000 makes it newest. An update with the unknown id 99, and a delete of
        // 99, both leave the list unchanged.
        assertEquals(listOf(1L, 3L, 2L), ids(store.update(a.copy(timestamp = 9000))))
        assertEquals(listOf(1L, 3L, 2L), ids(store.update(b.copy(id = 99))))
        assertEquals(listOf(1L, 3L, 2L), ids(store.delete(99)))
        assertEquals(listOf(1L, 2L), ids(store.delete(3)))
        // Um registro sem campo obrigatório não apaga os outros; um arquivo ilegível fica guardado de lado.
        val arquivo = java.io.File(Aparelho.app.filesDir, "medidas.json")
        // Prepends a record holding only an id. The next delete still returns the valid record 1,
        // so the broken one is dropped instead of discarding the whole file.
        arquivo.writeText(arquivo.readText().replaceFirst("[", "[{\"id\":9},"))
        assertEquals(listOf(1L), ids(store.delete(2)))
        arquivo.writeText("{quebrado")
        // After the file became unreadable, adding starts from an empty list, and the old text is
        // moved aside under the .ilegivel suffix.
        assertEquals(listOf(3L), ids(store.add(c)))
        assertEquals("{quebrado", java.io.File(arquivo.path + ".ilegivel").readText())
    }

    @Test
    fun serieSaldoERelacao() {
        val estado = MedidaUiState(listOf(
            Medida(3, 3000, cinturaCm = 87.5, quadrilCm = 100.0),
            Medida(2, 2000, quadrilCm = 101.0),
            Medida(1, 1000, cinturaCm = 90.0, quadrilCm = 0.0),
        ))
        // The series runs oldest first and skips entries without a waist value. The balance is the
        // latest value and its change from the first: 87.5 − 90 = −2.5.
        assertEquals(listOf(1000L to 90.0, 3000L to 87.5), estado.serie(CINTURA))
        assertEquals(87.5 to -2.5, estado.saldo(CINTURA))
        assertEquals(null, estado.saldo(PEITORAL))
        // With a single waist reading there is no earlier value, so the change is null; a type
        // never measured gives null for the whole balance.
        assertEquals(87.5 to null, MedidaUiState(estado.medidas.take(1)).saldo(CINTURA))
        // Sem quadril, ou com quadril zero, não há relação.
        assertEquals(listOf(0.875, null, null), estado.medidas.map { it.relacaoCinturaQuadril })
    }
}
