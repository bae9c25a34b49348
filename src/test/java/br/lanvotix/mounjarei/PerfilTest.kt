package br.lanvotix.mounjarei

import android.app.DatePickerDialog
import android.app.NotificationManager
import android.content.Context
import android.content.DialogInterface
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.os.Looper
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.test.*
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import br.lanvotix.mounjarei.body.Sex
import br.lanvotix.mounjarei.data.Aparencia
import br.lanvotix.mounjarei.data.Perfil
import br.lanvotix.mounjarei.data.ProfileStore
import br.lanvotix.mounjarei.data.UiPrefs
import br.lanvotix.mounjarei.ui.PALETA_CLARA
import br.lanvotix.mounjarei.ui.PALETA_ESCURA
import java.util.Calendar
import org.junit.Assert.*
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class PerfilTest {

    @get:Rule
    val regra = createEmptyComposeRule()

    /**
     * Requiring a click action picks the tab rather than the screen title with the same text.
     */
    private fun aba(nome: String) = regra.onNode(hasText(nome) and hasClickAction())
    /**
     * Text fields are addressed by order: index 0 is height and index 1 is the typed age.
     */
    private fun campo(i: Int) = regra.onAllNodes(hasSetTextAction())[i]
    private fun rolarAte(texto: String) = regra.onNode(hasScrollToNodeAction()).performScrollToNode(hasText(texto))

    // A cor do canto da tela (o fundo do Scaffold), desenhada de verdade.
    private fun corDoFundo(cena: ActivityScenario<MainActivity>): Int {
        // Waits for recomposition first, so a theme change made by the last click is already
        // drawn.
        regra.waitForIdle()
        var cor = 0
        cena.onActivity { a ->
            val imagem = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888)
            a.window.decorView.draw(Canvas(imagem))
            cor = imagem.getPixel(2, 2)
        }
        return cor
    }

    /**
     * `clear()` zeroes every field before setting the date, giving local midnight; Calendar months
     * start at zero, hence `Calendar.MAY`.
     */
    private fun dia(ano: Int, mes: Int, dia: Int) = Calendar.getInstance().apply { clear(); set(ano, mes, dia) }.timeInMillis

    @Test
    fun abreNasAbasPedindoOPerfil() {
        Aparelho.preparar(comPerfil = false)
        val cena = Aparelho.abrir()
        listOf("Início", "Histórico", "Métricas", "Aplicação", "Perfil").forEach { aba(it).assertExists() }
        aba("Perfil").assertIsSelected()
        // With no profile saved, the app opens on the Perfil tab, so the title and the tab label
        // both show "Perfil".
        regra.onAllNodesWithText("Perfil").assertCountEquals(2) // o título da tela e o da aba
        regra.onNodeWithText("Escolher a data").assertExists()
        // The notification channel already exists right after the app opens.
        assertNotNull(Aparelho.app.getSystemService(NotificationManager::class.java)!!.getNotificationChannel("aplicacao2"))
        cena.onActivity { assertEquals(Color.TRANSPARENT, it.window.statusBarColor) } // edge-to-edge
        cena.close()
    }

    @Test
    fun salvaOPerfilEOLeDepoisDeReabrir() {
        Aparelho.preparar(comPerfil = false)
        var cena = Aparelho.abrir()
        campo(0).performTextReplacement("170")
        regra.onNodeWithText("Masculino").performClick()
        regra.onNodeWithText("Digitar a idade").performClick()
        // 9 and 121 sit just outside the 10–120 range, so each shows the message and disables
        // Salvar.
        for (fora in listOf("9", "121")) {
            campo(1).performTextReplacement(fora)
            regra.onNodeWithText("A idade precisa estar entre 10 e 120 anos.").assertExists()
            regra.onNodeWithText("Salvar").assertIsNotEnabled()
        }
        campo(1).performTextReplacement("45")
        regra.onNodeWithText("Salvar").assertIsEnabled().performClick()
        val salvo = ProfileStore(Aparelho.app).load()!!
        // A typed age leaves the birth date null.
        assertEquals(listOf(Sex.MASCULINO, 170, 45, null), listOf(salvo.sexo, salvo.alturaCm, salvo.idadeInformada, salvo.nascimento))

        cena.close()
        cena = Aparelho.abrir()
        aba("Perfil").performClick()
        regra.onNodeWithText("Idade informada: 45 anos", substring = true).assertExists()
        campo(0).assert(hasText("170"))

        regra.onNodeWithText("Usar a data de nascimento").performClick()
        regra.onNodeWithText("Escolher a data").performClick()
        // The date picker is a platform dialog, not a Compose node, so it is reached through
        // ShadowDialog and confirmed with its positive button.
        val dialogo = ShadowDialog.getLatestDialog() as DatePickerDialog
        dialogo.updateDate(1980, Calendar.MAY, 10)
        dialogo.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Runs the dialog's callback before Salvar, so the chosen date is what gets saved.
        shadowOf(Looper.getMainLooper()).idle()
        regra.onNodeWithText("Salvar").performClick()
        val comData = ProfileStore(Aparelho.app).load()!!
        // Saving a birth date clears the typed age, so the two never coexist.
        assertEquals(listOf(dia(1980, Calendar.MAY, 10), null), listOf(comData.nascimento, comData.idadeInformada))

        cena.close()
        cena = Aparelho.abrir()
        aba("Perfil").performClick()
        // The date is shown as dd/MM/yy.
        regra.onNodeWithText("10/05/80").assertExists()
        regra.onNodeWithText("Idade informada", substring = true).assertDoesNotExist()
        cena.close()
    }

    @Test
    @Config(qualifiers = "+night")
    fun aparenciaTrocaAsCoresEFicaAoReabrir() {
        val clara = PALETA_CLARA.fundo.toArgb()
        val escura = PALETA_ESCURA.fundo.toArgb()
        Aparelho.preparar()
        var cena = Aparelho.abrir()
        assertEquals(escura, corDoFundo(cena)) // Sistema acompanha o modo noturno do celular
        aba("Perfil").performClick()
        rolarAte("Claro")
        regra.onNodeWithText("Claro").performClick()
        assertEquals(clara, corDoFundo(cena))

        cena.close()
        cena = Aparelho.abrir()
        // The choice is persisted in `UiPrefs`, so the reopened screen stays light.
        assertEquals(Aparencia.CLARO, UiPrefs(Aparelho.app).aparencia())
        assertEquals(clara, corDoFundo(cena))
        aba("Perfil").performClick()
        rolarAte("Escuro")
        regra.onNodeWithText("Escuro").performClick()
        assertEquals(escura, corDoFundo(cena))
        cena.close()
    }

    @Test
    fun idadePelaDataDeNascimentoOuPelaIdadeDigitada() {
        // The birth date wins over the typed age of 99.
        val nascido = Perfil(Sex.FEMININO, 165, nascimento = dia(1980, Calendar.MAY, 10), idadeInformada = 99)
        // Age goes up only on the birthday itself: 9 May 2020 gives 39, 10 May gives 40.
        assertEquals(39, nascido.idadeEm(dia(2020, Calendar.MAY, 9)))
        assertEquals(40, nascido.idadeEm(dia(2020, Calendar.MAY, 10)))
        assertEquals(41, nascido.idadeEm(dia(2021, Calendar.MAY, 10))) // aniversário em ano não bissexto

        // A typed age of 40 anchored on 1 Mar 2020 grows on that date each year. 28 Feb 2022 gives
        // 41 and 1 Mar 2022 gives 42, and an earlier date never goes below 40. Without an anchor
        // it stays 40, and without an age it gives 0.
        val dita = Perfil(Sex.FEMININO, 165, idadeInformada = 40, idadeInformadaEm = dia(2020, Calendar.MARCH, 1))
        assertEquals(41, dita.idadeEm(dia(2022, Calendar.FEBRUARY, 28)))
        assertEquals(42, dita.idadeEm(dia(2022, Calendar.MARCH, 1)))
        assertEquals(40, dita.idadeEm(dia(2019, Calendar.JUNE, 1)))
        assertEquals(40, dita.copy(idadeInformadaEm = null).idadeEm(dia(2030, Calendar.MARCH, 1)))
        assertEquals(0, dita.copy(idadeInformada = null).idadeEm())
    }

    @Test
    fun loadPedeOnboardingQuandoFaltaSexoAlturaOuIdade() {
        val prefs = Aparelho.app.getSharedPreferences("perfil", Context.MODE_PRIVATE)
        val loja = ProfileStore(Aparelho.app)
        // Clears the "perfil" preferences, writes only the given ints and commits synchronously,
        // so the next `load()` sees exactly this set.
        fun com(vararg pares: Pair<String, Int>) = prefs.edit().clear().apply { pares.forEach { putInt(it.first, it.second) } }.commit()

        com("altura_cm" to 165, "idade" to 40)
        assertNull(loja.load())
        com("sexo" to 0, "idade" to 40)
        assertNull(loja.load())
        com("sexo" to 0, "altura_cm" to 165)
        assertNull(loja.load())
        // A sex code the store does not accept counts as missing, just like an absent key.
        com("sexo" to 7, "altura_cm" to 165, "idade" to 40)
        assertNull(loja.load())

        // Idade sem data nem momento: o momento desta leitura fica gravado e vale nas próximas.
        com("sexo" to 0, "altura_cm" to 165, "idade" to 40)
        // Loading a typed age with no anchor writes the current time as its anchor. The 5 ms sleep
        // makes a freshly taken time differ, so equality proves the first value was stored.
        val ancora = loja.load()!!.idadeInformadaEm
        assertNotNull(ancora)
        Thread.sleep(5)
        assertEquals(ancora, loja.load()!!.idadeInformadaEm)
    }
}
