/*
 * Drives weighing through the fake scale and checks what the app shows. The sequence covers
 * Bluetooth off, then a live reading, then a final frame that saves one weighing with composition,
 * and a repeat of that frame must not add another. Other tests check the permission request,
 * diagnostic mode listing every advertisement without saving, and the home-screen loss summary.
 * `pesagem` builds stored weighings with the same composition calculator, so expected texts are
 * derived from the values the app computed. Each test's activity is kept in `cenario` and closed
 * afterwards.
 */
package br.lanvotix.mounjarei

import android.Manifest
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.test.core.app.ActivityScenario
import br.lanvotix.mounjarei.Aparelho.app
import br.lanvotix.mounjarei.body.BodyCompositionCalculator
import br.lanvotix.mounjarei.data.Measurement
import br.lanvotix.mounjarei.data.MeasurementStore
import br.lanvotix.mounjarei.data.ProfileStore
import br.lanvotix.mounjarei.substitutos.BalancaFalsa
import java.util.Locale
import kotlin.random.Random
import org.junit.Assert.assertEquals
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Pesar na balança, o modo diagnóstico e o resumo da tela inicial, pelo app. */
@RunWith(RobolectricTestRunner::class)
class PesarNaBalancaTest {

    @get:Rule
    val regra = createEmptyComposeRule()

    private var cenario: ActivityScenario<MainActivity>? = null

    private fun abrir() {
        cenario = Aparelho.abrir()
    }

    @After
    fun fechar() { cenario?.close() }

    private val dia = 86_400_000L

    /** Rola a lista até o texto; falha se ele não estiver na tela. */
    private fun ver(texto: String) = regra.onNode(hasScrollToNodeAction()).performScrollToNode(hasText(texto))

    /**
     * The id equals the number of days ago. It reads the saved profile with `!!`, so it may only
     * be called after `Aparelho.preparar()`. A weighing without composition is marked manual.
     */
    private fun pesagem(dias: Int, kg: Double, comComposicao: Boolean = true) = Measurement(
        id = dias.toLong(), timestamp = System.currentTimeMillis() - dias * dia, weightKg = kg, impedanceOhm = 500f,
        composition = if (comComposicao) BodyCompositionCalculator.calculate(ProfileStore(app).load()!!.comoPessoa(), kg, 500f) else null,
        manual = !comComposicao,
    )

    /**
     * Uses the minus sign U+2212 and a comma: 1.234 formats as "−1,23 kg".
     */
    private fun kg(x: Double) = "−%.2f kg".format(Locale("pt", "BR"), x)

    @Test
    fun pesarSalvaComComposicaoEMostraAPerda() {
        Aparelho.preparar()
        val antes = pesagem(1, 85.0)
        MeasurementStore(app).add(antes)
        // With Bluetooth off, Pesar must show the message instead of starting a scan.
        BalancaFalsa.bluetooth(app, ligado = false)
        abrir()
        regra.onNodeWithText("Pesar").performClick()
        regra.onNodeWithText("Ligue o Bluetooth para ler a balança.").assertExists()

        BalancaFalsa.bluetooth(app, ligado = true)
        regra.onNodeWithText("Pesar").performClick()
        regra.onNodeWithText("Procurando a balança…").assertExists()
        BalancaFalsa.anunciar(app, BalancaFalsa.frameV2(80.6, 500.0, final = false))
        // The live weight from a non-final frame is shown with a dot, unlike the saved summary
        // below, which uses a comma.
        regra.onNodeWithText("80.6").assertExists()
        regra.onNodeWithText("Estabilizando…").assertExists()
        // The final frame with sequence 2 is the one that gets saved.
        BalancaFalsa.anunciar(app, BalancaFalsa.frameV2(80.4, 500.0, final = true, sequencia = 2))

        ver("Pesagem salva: 80,40 kg")
        val salva = MeasurementStore(app).loadAll().first()
        assertEquals(80.4, salva.weightKg, 0.0)
        ver("%.1f%% de gordura".format(Locale("pt", "BR"), salva.composition!!.bodyFatPercent) +
            " · %.2f kg de músculo".format(Locale("pt", "BR"), salva.composition!!.skeletalMuscleKg))
        // 85.0 − 80.4 = 4.60 kg, and 4.6 / 85 ≈ 5.41%, shown as 5,4%.
        ver("4,60 kg"); ver("5,4% do peso inicial")
        ver(kg(antes.composition!!.fatMassKg - salva.composition!!.fatMassKg))
        ver(kg(antes.composition!!.leanMassKg - salva.composition!!.leanMassKg))
        // The scan stops once the weighing is saved.
        assertEquals(0, BalancaFalsa.buscasAtivas(app))

        // A mesma leitura de novo não vira outra pesagem; Cancelar encerra a busca.
        ver("Pesar"); regra.onNodeWithText("Pesar").performClick()
        // The identical final frame, same sequence included, shows Estabilizado but adds no
        // record; the scan stays active until Cancelar.
        BalancaFalsa.anunciar(app, BalancaFalsa.frameV2(80.4, 500.0, final = true, sequencia = 2))
        regra.onNodeWithText("Estabilizado").assertExists()
        assertEquals(1, BalancaFalsa.buscasAtivas(app))
        regra.onNodeWithText("Cancelar").performClick()
        regra.waitForIdle()
        assertEquals(0, BalancaFalsa.buscasAtivas(app))
        // The earlier weighing plus the one saved above.
        assertEquals(2, MeasurementStore(app).loadAll().size)
    }

    @Test
    fun semPermissaoPesarPedeAsPermissoes() {
        // This test skips `Aparelho.preparar()`, and Pesar is expected to request both Bluetooth
        // permissions without starting a scan.
        BalancaFalsa.bluetooth(app, ligado = true)
        abrir()
        regra.onNodeWithText("Início").performClick()
        regra.onNodeWithText("Pesar").performClick()
        cenario!!.onActivity {
            assertEquals(
                listOf(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT),
                shadowOf(it).lastRequestedPermission.requestedPermissions.toList(),
            )
        }
        assertEquals(0, BalancaFalsa.buscasAtivas(app))
    }

    @Test
    fun diagnosticoListaTodosOsAnuncios() {
        Aparelho.preparar()
        abrir()
        regra.onNodeWithText("Perfil").performClick()
        ver("Modo diagnóstico")
        // After scrolling, the diagnostic switch is the only toggleable node found.
        regra.onNode(isToggleable()).performClick()
        regra.onNodeWithText("Início").performClick()
        ver("Pesar"); regra.onNodeWithText("Pesar").performClick()
        BalancaFalsa.anunciar(app, BalancaFalsa.frameV2(80.6, 500.0, final = false))
        // A second advertisement from another address with no name. The seeded Random makes its
        // bytes the same on every run, so the expected hex string is stable.
        val outro = byteArrayOf(0x4C, 0x00) + Random(3).nextBytes(10)
        BalancaFalsa.anunciar(app, outro, endereco = "AA:BB:CC:DD:EE:01", nome = null)

        ver("DIAGNÓSTICO · 2 ANÚNCIOS")
        ver("Balança BROADCAST_V2 · 80.6 kg")
        ver("sem nome · AA:BB:CC:DD:EE:01")
        // The raw payload is listed as two uppercase hex digits per byte.
        ver(outro.joinToString("") { "%02X".format(it) })
        ver("Parar a busca"); regra.onNodeWithText("Parar a busca").performClick()
        regra.waitForIdle()
        assertEquals(0, BalancaFalsa.buscasAtivas(app))
        // Stopping the diagnostic scan leaves no saved weighing.
        assertEquals(0, MeasurementStore(app).loadAll().size)
    }

    @Test
    fun inicioMostraPerdaEDeOndeSaiu() {
        Aparelho.preparar()
        // Weighings are 92 kg (manual, 30 days ago), then 90, 88 and 85. Total loss is 92 − 85 = 7
        // kg, which is 7.6% of 92. Since the start among composition weighings is 90 → 85 = 5 kg,
        // and since the previous weighing it is 88 → 85 = 3 kg.
        val (m92, m90, m88, m85) = listOf(pesagem(30, 92.0, comComposicao = false), pesagem(20, 90.0), pesagem(10, 88.0), pesagem(1, 85.0))
        listOf(m92, m90, m88, m85).forEach { MeasurementStore(app).add(it) }
        abrir()
        ver("85,00"); ver("VOCÊ JÁ PERDEU"); ver("7,00 kg"); ver("7,6% do peso inicial")
        // Desde o início: entre as pesagens com composição (90 → 85), não desde a manual de 92.
        ver("DESDE O INÍCIO"); ver("Entre as pesagens com composição"); ver("−5,00 kg")
        ver(kg(m90.composition!!.fatMassKg - m85.composition!!.fatMassKg))
        ver(kg(m90.composition!!.leanMassKg - m85.composition!!.leanMassKg))
        ver("DESDE A PESAGEM ANTERIOR"); ver("−3,00 kg")
        ver(kg(m88.composition!!.fatMassKg - m85.composition!!.fatMassKg))
        ver(kg(m88.composition!!.leanMassKg - m85.composition!!.leanMassKg))
        // The fat share is the fat lost between 88 and 85 kg divided by the 3 kg total, times 100.
        val parte = (m88.composition!!.fatMassKg - m85.composition!!.fatMassKg) / 3.0 * 100
        ver("%.0f%% da perda veio de gordura.".format(Locale("pt", "BR"), parte))
    }
}
