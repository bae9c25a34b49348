/*
 * Tests the update check against local HttpServer instances. The cases cover how many redirects
 * are followed and where they may go, the six-hour throttle on automatic checks, a dismissed
 * download that finishes in the background, and pruning of cached APKs. Each test points the
 * `mounjarei.urlVersao` system property at its own server. `@After` stops every server and
 * restores both that property and the default HTTPS socket factory `tls()` replaced.
 */
package br.lanvotix.mounjarei.atualizacao

import android.content.Context
import android.os.Looper
import br.lanvotix.mounjarei.Aparelho
import com.sun.net.httpserver.HttpServer
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.InetSocketAddress
import java.security.KeyStore
import javax.net.ssl.*
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AtualizacoesTest {

    /**
     * Captured when the test object is built, so `restaurar` can put back the values from before
     * the test.
     */
    private val urlAntes = System.getProperty("mounjarei.urlVersao")
    private val tlsAntes = HttpsURLConnection.getDefaultSSLSocketFactory()
    private val servidores = mutableListOf<HttpServer>()

    @After
    fun restaurar() {
        servidores.forEach { it.stop(0) }
        System.setProperty("mounjarei.urlVersao", urlAntes)
        HttpsURLConnection.setDefaultSSLSocketFactory(tlsAntes)
    }

    @Test
    fun segueAteCincoRedirecionamentosNuncaParaForaDeHttpsESo2xx() {
        // The plain HTTP chain ends at its own /versao.json. The HTTPS chain ends at the HTTP
        // server's URL, so following it would leave HTTPS.
        val http = servir(HttpServer.create(), "/versao.json")
        val https = servir(HttpsServer.create().apply { httpsConfigurator = HttpsConfigurator(tls()) }, "$http/versao.json")
            .replace("http:", "https:")
        fun erro(url: String) = runCatching { verificar(url) }.exceptionOrNull()?.message
        // /r/5 takes five redirects before reaching the JSON and succeeds. /r/6 needs a sixth, so
        // the 302 is reported as the response.
        assertEquals(VersaoDisponivel(7, "1.7", "$http/mounjarei-7.apk", null), verificar("$http/r/5"))
        assertEquals("O servidor respondeu 302", erro("$http/r/6"))
        assertEquals("Redirecionamento para fora de HTTPS", erro("$https/r/1"))
    }

    @Test
    fun checagemAutomaticaSoDepoisDeSeisHoras() {
        // The app requests /versao.json, not /r/N, so the server answers with the version JSON
        // directly.
        System.setProperty("mounjarei.urlVersao", servir(HttpServer.create(), "") + "/versao.json")
        val prefs = Aparelho.app.getSharedPreferences("atualizacao", Context.MODE_PRIVATE)
        val agora = System.currentTimeMillis()
        // With the last check 5 hours ago, this view model must not check. Its construction
        // happens before the preference is moved to 7 hours ago, and that order matters.
        prefs.edit().putLong("ultima_checagem", agora - 5 * HORA).commit()
        val cincoHorasDepois = AtualizacaoViewModel(Aparelho.app)
        prefs.edit().putLong("ultima_checagem", agora - 7 * HORA).commit()
        esperarVersao(AtualizacaoViewModel(Aparelho.app))
        assertEquals(EstadoAtualizacao.Quieto, cincoHorasDepois.estado.value)
        // The check that ran records a time no earlier than the start of the test.
        assertTrue(prefs.getLong("ultima_checagem", 0L) >= agora)
    }

    @Test
    fun downloadDispensadoNaoVoltaAoTerminar() {
        val base = servir(HttpServer.create(), "")
        Aparelho.app.getSharedPreferences("atualizacao", Context.MODE_PRIVATE).edit()
            .putLong("ultima_checagem", System.currentTimeMillis()).commit()
        val vm = AtualizacaoViewModel(Aparelho.app)
        vm.baixar(VersaoDisponivel(7, "1.7", "$base/mounjarei-7.apk", null))
        vm.dispensar()
        val apk = File(Aparelho.app.cacheDir, "atualizacoes/mounjarei-7.apk")
        // Polls for about two seconds, idling the main looper each time so work posted there runs.
        // The APK gets written, but the state stays Quieto.
        repeat(100) { Thread.sleep(20); shadowOf(Looper.getMainLooper()).idle() }
        assertTrue(apk.exists())
        assertEquals(EstadoAtualizacao.Quieto, vm.estado.value)
    }

    @Test
    fun limparAntigosGuardaAsApksMaisNovas() {
        val pasta = File(Aparelho.app.cacheDir, "atualizacoes").apply { mkdirs() }
        // Keeps 10 and 7, so the version is compared as a number: as text, "mounjarei-10" would
        // sort before "mounjarei-5".
        listOf(5, 6, 7, 10).forEach { File(pasta, "mounjarei-$it.apk").writeText("apk") }
        Atualizacoes.limparAntigos(Aparelho.app)
        assertEquals(listOf("mounjarei-10.apk", "mounjarei-7.apk"), pasta.list()!!.sorted())
    }

    private fun verificar(url: String): VersaoDisponivel? {
        System.setProperty("mounjarei.urlVersao", url)
        // `verificar` suspends, so it is run to completion on the test thread.
        return runBlocking { Atualizacoes.verificar() }
    }

    private fun esperarVersao(vm: AtualizacaoViewModel) {
        // Up to 500 × 20 ms, about 10 seconds; it sleeps only while the state is not Disponivel,
        // but always idles the looper.
        repeat(500) {
            if (vm.estado.value !is EstadoAtualizacao.Disponivel) Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idle()
        }
        assertEquals(7, (vm.estado.value as? EstadoAtualizacao.Disponivel)?.versao?.versionCode)
    }

    /** /r/N redireciona N vezes até [fim]; o resto é o versao.json da 7. Devolve o endereço. */
    private fun servir(servidor: HttpServer, fim: String): String {
        // Port 0 lets the system pick a free port, which is read back from `address` for the base
        // URL.
        servidor.bind(InetSocketAddress("127.0.0.1", 0), 0)
        val base = "http://127.0.0.1:${servidor.address.port}"
        servidor.createContext("/") { troca ->
            val n = troca.requestURI.path.removePrefix("/r/").toIntOrNull()
            val json = """{"versionCode":7,"versionName":"1.7","apk":"$base/mounjarei-7.apk"}""".toByteArray()
            if (n != null) {
                // Relative Location: N > 1 goes to /r/N−1, and N = 1 goes to `fim`, so /r/N makes
                // exactly N redirects.
                troca.responseHeaders.add("Location", if (n > 1) "/r/${n - 1}" else fim)
                // A length of -1 sends the 302 without a body.
                troca.sendResponseHeaders(302, -1)
            } else {
                troca.sendResponseHeaders(200, json.size.toLong())
                troca.responseBody.write(json)
            }
            troca.close()
        }
        servidor.start()
        servidores += servidor
        return base
    }

    /** Certificado próprio para 127.0.0.1, feito pelo keytool do JDK e aceito só neste teste. */
    private fun tls(): SSLContext {
        // Only the unique temp name is kept; keytool writes the new keystore at that path.
        val arquivo = File.createTempFile("chave", ".p12").apply { delete() }
        val senha = "segredo"
        ProcessBuilder(
            System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-keystore", arquivo.path, "-storepass", senha,
            "-keyalg", "RSA", "-dname", "CN=127.0.0.1", "-ext", "SAN=ip:127.0.0.1",
        ).start().waitFor()
        val chaves = KeyStore.getInstance("PKCS12").apply { arquivo.inputStream().use { load(it, senha.toCharArray()) } }
        val km = KeyManagerFactory.getInstance("SunX509").apply { init(chaves, senha.toCharArray()) }
        // The trust store is built from the same keystore, so the self-signed certificate is
        // accepted. Setting it as the default factory makes HttpsURLConnection use it until
        // `restaurar` puts the old one back.
        val tm = TrustManagerFactory.getInstance("PKIX").apply { init(chaves) }
        return SSLContext.getInstance("TLS").apply { init(km.keyManagers, tm.trustManagers, null) }
            .also { HttpsURLConnection.setDefaultSSLSocketFactory(it.socketFactory) }
    }
}

/**
 * One hour in milliseconds, used to place the last check 5 and 7 hours back.
 */
private const val HORA = 60L * 60L * 1000L
