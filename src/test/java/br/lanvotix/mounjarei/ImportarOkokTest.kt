/*
 * Runs the profile screen's OKOK spreadsheet import end to end under Robolectric. `planilha`
 * builds a real workbook. The local `importar` helper answers the activity's ACTION_GET_CONTENT
 * request with that file's URI and waits for the summary dialog. The same file is imported twice,
 * so the second run must report all six rows as repeated, and then a text file with a .xls name
 * must give the not-Excel message. Finally the history tab and `MeasurementStore` must both show
 * exactly six imported weighings, newest first.
 */
package br.lanvotix.mounjarei

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.*
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import br.lanvotix.mounjarei.data.MeasurementStore
import java.io.File
import java.text.SimpleDateFormat
import org.apache.poi.hssf.usermodel.HSSFWorkbook
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ImportarOkokTest {

    @get:Rule
    val regra = createEmptyComposeRule()

    @Test
    fun importaOXlsDoOkokEContaAsRepetidas() {
        Aparelho.preparar()
        // Two rows share the date 01-03 with different times, and both must be kept as separate
        // weighings. `planilha` sets weights by row order, so the first row gets 80.0 and the
        // sixth gets 75.0.
        val xls = planilha("01-10" to "08:05", "01-03" to "07:50", "01-03" to "07:40", "12-31" to "21:30", "12-27" to "08:00", "12-20" to "07:45")
        val cenario = Aparelho.abrir()
        regra.onNode(hasText("Perfil") and hasClickAction()).performClick()

        fun importar(arquivo: File, espera: String) {
            regra.onNode(hasScrollToNodeAction()).performScrollToNode(hasText("Importar do app da OKOK (.xls)"))
            regra.onNodeWithText("Importar do app da OKOK (.xls)").performClick()
            // Robolectric records the started activity instead of opening a picker. The test takes
            // that pending request and delivers RESULT_OK with the file URI, which is what the
            // screen's result callback receives.
            cenario.onActivity { tela ->
                val pedido = shadowOf(tela).nextStartedActivityForResult
                assertEquals(Intent.ACTION_GET_CONTENT, pedido.intent.action)
                shadowOf(tela).receiveResult(pedido.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(arquivo)))
            }
            // The import finishes after the click returns, so the test polls for the expected
            // dialog text for up to 10 seconds rather than asserting right away.
            regra.waitUntil(10_000) { regra.onAllNodesWithText(espera).fetchSemanticsNodes().isNotEmpty() }
        }

        importar(xls, "6 pesagens novas, 0 repetidas")
        // The expected range matches both the period line written in row index 2 and the first and
        // last dates among the rows.
        regra.onNodeWithText("Período: 20/12/24 a 10/01/25").assertExists()
        regra.onNodeWithText("Pronto").performClick()
        // Every row now matches a stored weighing, so nothing is added and the store still holds
        // six.
        importar(xls, "0 pesagens novas, 6 repetidas")
        regra.onNodeWithText("Pronto").performClick()
        // Text content under a .xls name is not a workbook, so the import must fail with the
        // format message instead of adding rows.
        importar(File.createTempFile("okok", ".xls").apply { writeText("data;peso\n".repeat(100)) }, "Isto não é um arquivo .xls do Excel.")
        regra.onNodeWithText("Entendi").performClick()

        regra.onNode(hasText("Histórico") and hasClickAction()).performClick()
        regra.onNodeWithText("Tudo").performClick()
        assertEquals(6, regra.onAllNodes(hasText("do OKOK", substring = true)).fetchSemanticsNodes().size)
        // The rows carry only month and day, but the stored timestamps have full years: "12-31"
        // becomes 2024-12-31 and "01-10" becomes 2025-01-10. The formatter uses the default time
        // zone, so the times compare as local wall-clock times.
        val formato = SimpleDateFormat("yyyy-MM-dd HH:mm")
        assertEquals(
            listOf("2025-01-10 08:05 80.0", "2025-01-03 07:50 79.0", "2025-01-03 07:40 78.0", "2024-12-31 21:30 77.0", "2024-12-27 08:00 76.0", "2024-12-20 07:45 75.0"),
            MeasurementStore(Aparelho.app).loadAll().filter { it.importado }.map { "${formato.format(it.timestamp)} ${it.weightKg}" },
        )
    }

    /** O .xls como o app da OKOK exporta: período na linha 2, títulos na 3, da 4 em diante as pesagens. */
    private fun planilha(vararg pesagens: Pair<String, String>): File {
        val livro = HSSFWorkbook()
        val aba = livro.createSheet("Dados")
        // POI row indexes start at zero, so this is index 2; indexes 0 and 1 stay empty.
        aba.createRow(2).createCell(0).setCellValue("Período: 2024-12-20 ~ 2025-01-10")
        aba.createRow(3).apply { listOf("Data", "Hora", "Peso(kg)").forEachIndexed { c, t -> createCell(c).setCellValue(t) } }
        pesagens.forEachIndexed { i, (data, hora) ->
            val linha = aba.createRow(4 + i)
            linha.createCell(0).setCellValue(data)
            linha.createCell(1).setCellValue(hora)
            // Column 2 holds the weight, 80.0 − i (row 0 gives 80.0, row 5 gives 75.0). Columns 3
            // to 20 get filler values c + 0.5, such as 3.5 in column 3, and have no title.
            for (c in 2..20) linha.createCell(c).setCellValue(if (c == 2) 80.0 - i else c + 0.5)
        }
        // `HSSFWorkbook` writes the binary Excel 97 format, which is what a .xls importer expects.
        return File.createTempFile("okok", ".xls").apply { outputStream().use { livro.write(it) } }
    }
}
