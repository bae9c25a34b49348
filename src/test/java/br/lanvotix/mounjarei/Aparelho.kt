package br.lanvotix.mounjarei

import android.Manifest
import android.app.Application
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onRoot
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import br.lanvotix.mounjarei.body.Sex
import br.lanvotix.mounjarei.data.Perfil
import br.lanvotix.mounjarei.data.ProfileStore
import br.lanvotix.mounjarei.substitutos.BalancaFalsa
import org.robolectric.Shadows.shadowOf

/** O aparelho dos testes, como o usuário o tem: permissões dadas e Bluetooth ligado. */
object Aparelho {
    val app: Application get() = ApplicationProvider.getApplicationContext()

    fun preparar(comPerfil: Boolean = true) {
        shadowOf(app).grantPermissions(
            Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT,
            Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.POST_NOTIFICATIONS,
        )
        BalancaFalsa.bluetooth(app, ligado = true)
        if (comPerfil) {
            ProfileStore(app).save(Perfil(Sex.FEMININO, 165, idadeInformada = 40, idadeInformadaEm = System.currentTimeMillis()))
        }
    }

    /** Abre o app como o ícone do launcher abre. */
    fun abrir(): ActivityScenario<MainActivity> {
        // A fábrica de ViewModels do androidx guarda num campo estático o Application de quem a
        // criou primeiro; numa JVM com vários testes, os ViewModels nasceriam com o de outro teste.
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance")
            .apply { isAccessible = true }.set(null, null)
        return ActivityScenario.launch(MainActivity::class.java)
    }

    /** Os textos que estão na tela agora. */
    fun textos(regra: ComposeTestRule): List<String> = textos(regra.onRoot().fetchSemanticsNode())

    private fun textos(no: SemanticsNode): List<String> =
        (no.config.getOrNull(SemanticsProperties.Text)?.map { it.text } ?: emptyList()) +
            no.children.flatMap { textos(it) }
}
