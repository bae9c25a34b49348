package br.lanvotix.mounjarei.widget

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProviderInfo
import android.content.ComponentName
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.work.Configuration
import androidx.work.WorkManager
import br.lanvotix.mounjarei.Aparelho
import br.lanvotix.mounjarei.MainActivity
import br.lanvotix.mounjarei.body.BodyComposition
import br.lanvotix.mounjarei.data.Measurement
import br.lanvotix.mounjarei.data.MeasurementStore
import br.lanvotix.mounjarei.data.ResumoDoPeso
import br.lanvotix.mounjarei.substitutos.BalancaFalsa
import br.lanvotix.mounjarei.ui.ScaleViewModel
import java.text.SimpleDateFormat
import java.time.Duration
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ResumoWidgetTest {

    @get:Rule
    val regra = createEmptyComposeRule()

    private val app get() = Aparelho.app
    private val dia = 86_400_000L

    private fun comp(peso: Double, gordura: Double) = BodyComposition(
        peso, gordura / peso * 100, gordura, peso - gordura, 0.0, 0.0, 0.0, 0.0, null, 0.0, 0.0, 0, 0, null, null, null, null,
    )

    private fun med(id: Long, peso: Double, c: BodyComposition? = null) = Measurement(id, id, peso, 500f, c)

    private fun vistas(v: View?): List<View> =
        listOfNotNull(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { vistas(g.getChildAt(it)) } } ?: emptyList())

    private fun textos(v: View?) = vistas(v).filterIsInstance<TextView>().map { it.text.toString() }

    /** Avança o relógio aos poucos (a sessão do Glance espera no looper principal) até o widget mostrar [texto]. */
    private fun widgetCom(texto: String): View {
        var v: View? = null
        repeat(150) {
            v = shadowOf(AppWidgetManager.getInstance(app)).getViewFor(ID)
            if (texto in textos(v)) return v!!
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
            Thread.sleep(100)
        }
        throw AssertionError("O widget não mostrou \"$texto\": ${textos(v)}")
    }

    @Test
    fun widgetMostraOResumoERedesenhaEPesarAgoraComecaAPesagem() {
        WorkManager.initialize(app, Configuration.Builder().build())
        Aparelho.preparar()
        val info = AppWidgetProviderInfo().apply { provider = ComponentName(app, ResumoWidgetReceiver::class.java) }
        shadowOf(AppWidgetManager.getInstance(app)).apply { addInstalledProvider(info); addBoundWidget(ID, info) }
        app.sendBroadcast(
            Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setComponent(info.provider)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, intArrayOf(ID)),
        )
        widgetCom("Nenhuma pesagem ainda")

        // 90 → 86 kg com composição (4 kg perdidos, 3 de gordura); depois 84 kg salvos pelo app.
        // (O diálogo do Histórico não serve aqui: com a sessão do Glance viva, que recompõe no looper
        // principal, o Compose do teste nunca fica ocioso.)
        val agora = System.currentTimeMillis()
        MeasurementStore(app).add(med(agora - 10 * dia, 90.0, comp(90.0, 30.0)))
        MeasurementStore(app).add(med(agora - 5 * dia, 86.0, comp(86.0, 27.0)))
        val tela = Aparelho.abrir()
        tela.onActivity { ViewModelProvider(it)[ScaleViewModel::class.java].addManual(agora, 84.0) }
        val widget = widgetCom("6,00 kg")
        tela.close()
        // Encerra a sessão do Glance, para o Compose do teste poder ficar ocioso daqui em diante.
        WorkManager.getInstance(app).cancelAllWork()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        val quando = SimpleDateFormat("dd/MM", Locale("pt", "BR")).format(agora)
        assertTrue(textos(widget).containsAll(listOf("Você já perdeu", "84,00 kg em $quando", "75% gordura", "25% músculo")))

        // Um toque na leitura abre o app; "Pesar agora" o abre pedindo a pesagem.
        fun tocar(texto: String): Intent {
            var v = vistas(widget).first { it is TextView && it.text.toString() == texto }
            while (!v.hasOnClickListeners()) v = v.parent as View
            v.performClick()
            return shadowOf(app).nextStartedActivity
        }
        val abrir = tocar("6,00 kg")
        assertEquals(ComponentName(app, MainActivity::class.java), abrir.component)
        assertFalse(abrir.getBooleanExtra(MainActivity.EXTRA_PESAR, false))
        val pedido = tocar("Pesar agora")
        assertEquals(ComponentName(app, MainActivity::class.java), pedido.component)
        assertTrue(pedido.getBooleanExtra(MainActivity.EXTRA_PESAR, false))
        // Aberto assim, o app já começa a procurar a balança.
        ActivityScenario.launch<MainActivity>(pedido).use {
            regra.waitUntil(5_000) { BalancaFalsa.buscasAtivas(app) > 0 }
            regra.onNodeWithText("Procurando a balança…").assertExists()
        }
    }

    @Test
    fun regrasDoResumo() {
        assertNull(ResumoDoPeso.de(emptyList()))
        // Uma pesagem só: sem perda nem fração.
        ResumoDoPeso.de(listOf(med(1, 80.0, comp(80.0, 20.0))))!!.run {
            assertEquals(80.0, pesoAtualKg, 0.0)
            assertNull(perdaKg); assertNull(perdaPercent); assertNull(fracaoGordura)
        }
        // A mais recente vem primeiro; perda e % sobre a mais antiga; uma só composição não dá fração.
        ResumoDoPeso.de(listOf(med(3, 84.0), med(2, 88.0), med(1, 90.0, comp(90.0, 30.0))))!!.run {
            assertEquals(84.0, pesoAtualKg, 0.0); assertEquals(3L, quando)
            assertEquals(6.0, perdaKg!!, 1e-9); assertEquals(6.0 / 90 * 100, perdaPercent!!, 1e-9)
            assertNull(fracaoGordura)
        }
        // Peso mais antigo zero: perda sem %.
        assertNull(ResumoDoPeso.de(listOf(med(2, 80.0), med(1, 0.0)))!!.perdaPercent)
        // Fração limitada a 0..1: mais gordura perdida que peso → 1; só massa magra perdida → 0.
        assertEquals(1f, ResumoDoPeso.de(listOf(med(2, 88.0, comp(88.0, 25.0)), med(1, 90.0, comp(90.0, 30.0))))!!.fracaoGordura)
        assertEquals(0f, ResumoDoPeso.de(listOf(med(2, 88.0, comp(88.0, 31.0)), med(1, 90.0, comp(90.0, 30.0))))!!.fracaoGordura)
    }

    private companion object {
        const val ID = 7
    }
}
