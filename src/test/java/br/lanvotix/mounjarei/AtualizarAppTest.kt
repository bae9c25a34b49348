/*
 * Drives the in-app update flow end to end against a local update server. The test publishes a
 * version manifest and points the app at it through the "mounjarei.urlVersao" system property. It
 * then opens the app and follows the banner through the download, the install-permission request
 * and the install intent. Next it runs manual checks from the Perfil tab, once with an older
 * manifest and once with the server down. Last, it checks that an automatic check at launch with
 * the server down shows nothing and records no check time. The After method puts back the system
 * property and the process-wide ResponseCache that the test replaces.
 */
package br.lanvotix.mounjarei

import android.content.Context
import android.content.Intent
import android.provider.Settings
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.*
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.lifecycle.Lifecycle
import br.lanvotix.mounjarei.substitutos.ServidorDeAtualizacao
import java.io.File
import java.io.OutputStream
import java.net.*
import java.nio.file.Files
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AtualizarAppTest {

    @get:Rule
    val regra = createEmptyComposeRule()

    private val pasta = Files.createTempDirectory("servidor").toFile()
    private val servidor = ServidorDeAtualizacao(pasta)
    /**
     * Captured before any test changes it, so restaurar can put the previous value back for later
     * tests in the same JVM.
     */
    private val urlAntes = System.getProperty("mounjarei.urlVersao")

    @After
    fun restaurar() {
        // The test closes the server itself to simulate an outage, so this second close is wrapped
        // in runCatching.
        runCatching { servidor.close() }
        System.setProperty("mounjarei.urlVersao", urlAntes)
        // ResponseCache.setDefault is JVM-wide state; leaving the blocking cache installed would
        // affect URL connections in later tests.
        ResponseCache.setDefault(null)
    }

    @Test
    fun avisaBaixaEInstalaAVersaoNova() {
        // 1 shl 20 gives a 1,048,576-byte file, large enough to be written in several chunks so a
        // partial progress value can be seen.
        File(pasta, "mounjarei-7.apk").writeBytes(ByteArray(1 shl 20))
        servidor.publicar(7, "1.7", "mounjarei-7.apk", "Gráfico das medidas.")
        System.setProperty("mounjarei.urlVersao", "${servidor.url}/versao.json")
        Aparelho.preparar()
        // Install permission starts refused, so after the download the screen must offer
        // "Autorizar" before "Instalar".
        val pacotes = shadowOf(Aparelho.app.packageManager).apply { setCanRequestPackageInstalls(false) }
        val prefs = Aparelho.app.getSharedPreferences("atualizacao", Context.MODE_PRIVATE)
        val cenario = Aparelho.abrir()
        esperar("Versão 1.7 disponível")
        regra.onNodeWithText("Gráfico das medidas.").assertExists()

        // O download para no segundo pedaço até o teste soltar: assim se vê o progresso.
        val soltar = CountDownLatch(1)
        // get returns null, so nothing is ever served from the cache. When a response is offered
        // to the cache, put hands back a body stream. That stream discards the bytes but can block
        // the writer, which stalls the transfer partway through.
        ResponseCache.setDefault(object : ResponseCache() {
            override fun get(uri: URI, metodo: String, cabecalhos: Map<String, List<String>>) = null
            override fun put(uri: URI, conexao: URLConnection) = object : CacheRequest() {
                var pedacos = 0
                override fun abort() = Unit
                override fun getBody() = object : OutputStream() {
                    override fun write(b: Int) = Unit
                    // pedacos++ > 0 is false on the first write (0) and true from the second, so
                    // only the first chunk passes and each later write waits up to 10 s for the
                    // latch.
                    override fun write(b: ByteArray, de: Int, n: Int) { if (pedacos++ > 0) soltar.await(10, TimeUnit.SECONDS) }
                }
            }
        })
        regra.onNodeWithText("Baixar").performClick()
        // Waits for a progress bar whose current value is strictly between 0 and 1, which proves
        // partial progress is shown.
        regra.waitUntil(10_000) {
            regra.onAllNodes(SemanticsMatcher("baixando") {
                it.config.getOrNull(SemanticsProperties.ProgressBarRangeInfo)?.current?.let { p -> p > 0f && p < 1f } == true
            }).fetchSemanticsNodes().isNotEmpty()
        }
        regra.onNodeWithText("Baixando a versão 1.7…").assertExists()
        // Releases the stalled writes so the download can finish.
        soltar.countDown()

        esperar("Autorizar")
        regra.onNodeWithText("Autorizar").performClick()
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, shadowOf(Aparelho.app).nextStartedActivity.action)
        pacotes.setCanRequestPackageInstalls(true)
        // Volta das configurações: a atividade pausa e retoma.
        cenario.moveToState(Lifecycle.State.STARTED).moveToState(Lifecycle.State.RESUMED)
        regra.onNodeWithText("Instalar").performClick()
        // The install intent must carry the APK MIME type and a content URI to the downloaded
        // file.
        shadowOf(Aparelho.app).nextStartedActivity.let {
            assertEquals(Intent.ACTION_VIEW, it.action)
            assertEquals("application/vnd.android.package-archive", it.type)
            assertEquals("content://br.lanvotix.mounjarei.arquivos/atualizacoes/mounjarei-7.apk", it.dataString)
        }

        regra.onNodeWithContentDescription("Dispensar").performClick()
        aba("Perfil")
        // With the manifest replaced by version 6, the manual check must answer that the app is
        // current.
        servidor.publicar(6, "1.5", "mounjarei-6.apk", null)
        verificar("Você está na versão mais recente.")
        servidor.close()
        verificar("Não consegui verificar agora. Tente de novo mais tarde.")

        // Com o servidor fora do ar, a automática não diz nada nem conta como feita.
        cenario.close()
        // Clearing the prefs puts ultima_checagem at 0 before launch, so the final assertion shows
        // the failed automatic check stored no time.
        prefs.edit().clear().commit()
        Aparelho.abrir().use {
            aba("Perfil")
            // Gives the launch-time check time to run and fail before the absence of the error
            // text is asserted.
            Thread.sleep(500)
            regra.onNode(hasScrollToNodeAction()).performScrollToNode(hasText("Verificar atualizações"))
            regra.onNodeWithText("Não consegui", substring = true).assertDoesNotExist()
            assertEquals(0L, prefs.getLong("ultima_checagem", 0L))
        }
    }

    /**
     * Requiring a click action picks the tab rather than some other node with the same text.
     */
    private fun aba(nome: String) = regra.onNode(hasText(nome) and hasClickAction()).performClick()

    private fun verificar(espera: String) {
        regra.onNode(hasScrollToNodeAction()).performScrollToNode(hasText("Verificar atualizações"))
        regra.onNodeWithText("Verificar atualizações").performClick()
        esperar(espera)
    }

    /**
     * Polls for up to 10 s until some node shows the text.
     */
    private fun esperar(texto: String) =
        regra.waitUntil(10_000) { regra.onAllNodesWithText(texto).fetchSemanticsNodes().isNotEmpty() }
}
