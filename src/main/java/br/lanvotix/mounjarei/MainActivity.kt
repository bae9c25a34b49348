package br.lanvotix.mounjarei

import android.content.Intent
import android.os.Bundle
import android.os.SystemClock
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.runtime.mutableStateOf
import androidx.core.splashscreen.SplashScreen.Companion.installSplashScreen
import br.lanvotix.mounjarei.notif.Lembrete

class MainActivity : ComponentActivity() {

    /**
     * Guarda o instante em que chegou um pedido de pesar (ver [EXTRA_PESAR]).
     * A [App] recebe esse instante e consome o pedido.
     */
    private val pedidoDePesar = mutableStateOf<Long?>(null)

    override fun onCreate(savedInstanceState: Bundle?) {
        // A splash DEVE ser instalada antes do super.onCreate — contrato da lib.
        val splash = installSplashScreen()
        super.onCreate(savedInstanceState)
        // Keeps the splash up until 870 ms of uptime after this point. uptimeMillis is monotonic,
        // so wall-clock changes don't shorten or stretch it.
        val liberaEm = SystemClock.uptimeMillis() + 870
        splash.setKeepOnScreenCondition { SystemClock.uptimeMillis() < liberaEm }

        // Pra Activity desenhar POR TRÁS das barras de sistema (status e navegação).
        enableEdgeToEdge()

        Lembrete.criarCanal(this)
        // Covers the Intent that opened the Activity. Later Intents arrive through onNewIntent.
        anotarPedido(intent)
        setContent { App(pedidoDePesar.value) }
    }

    /**
     * Recebe um Intent novo com a Activity já existente. Garante que
     * `getIntent()` sempre enxerga o último Intent recebido — não só o da
     * abertura do app.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        anotarPedido(intent)
    }

    /**
     * Anota o pedido de pesar e limpa o extra, p/ o mesmo Intent não anotar
     * o pedido de novo.
     */
    private fun anotarPedido(intent: Intent?) {
        if (intent == null) return
        if (intent.getBooleanExtra(EXTRA_PESAR, false)) {
            // A timestamp instead of true makes every request a new state value, so App sees a
            // repeated request even while the earlier one is still stored.
            pedidoDePesar.value = System.currentTimeMillis()
            intent.removeExtra(EXTRA_PESAR)
        }
    }

    companion object {
        /** Extra booleano que pede o registro de peso. */
        const val EXTRA_PESAR = "br.lanvotix.mounjarei.PESAR"
    }
}
