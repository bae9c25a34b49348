package br.lanvotix.mounjarei

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import br.lanvotix.mounjarei.substitutos.ServidorDeAtualizacao
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/**
 * O início do app aqui: o Robolectric faz o papel do Android. Põe os substitutos no lugar
 * (Bluetooth ligado com a balança falsa, permissões dadas, o servidor de atualização desta
 * máquina), abre a MainActivity, espera a tela assentar, salva target/tela.png e imprime os
 * textos da tela. Roda com `mvn test -Dtest=IniciarApp`.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class IniciarApp {

    private val pastaDoServidor = File("target/servidor").apply { mkdirs() }
    private val servidor = ServidorDeAtualizacao(pastaDoServidor).also {
        System.setProperty("mounjarei.urlVersao", "${it.url}/versao.json")
        File(pastaDoServidor, "mounjarei-6.apk").writeBytes(ByteArray(0))
        it.publicar(6, "1.5", "mounjarei-6.apk", null)
    }

    @get:Rule
    val regra = createAndroidComposeRule<MainActivity>().also { Aparelho.preparar(comPerfil = false) }

    @Test
    fun abrir() {
        regra.waitForIdle()
        val tela = regra.activity.window.decorView
        val imagem = Bitmap.createBitmap(tela.width, tela.height, Bitmap.Config.ARGB_8888)
        tela.draw(Canvas(imagem))
        File("target/tela.png").outputStream().use { imagem.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Tela salva em target/tela.png. Textos:")
        Aparelho.textos(regra).forEach { println("  $it") }
        servidor.close()
    }
}
