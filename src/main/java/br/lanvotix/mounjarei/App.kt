/*
 * Builds the root Compose UI. It gets four view models, collects their state flows into Compose
 * state, and picks the theme from the saved appearance. While a scan runs outside diagnostic mode,
 * the measuring view replaces the whole screen. Otherwise a Scaffold shows the five-tab bottom
 * bar, the update banner and the selected tab, whose callbacks go straight to view model methods.
 * Every weighing goes through aoPesar, which first asks for any permissions the scale view model
 * reports as missing. An outside weigh request switches to tab 0 and takes the same path, and
 * install authorization is re-read on each resume.
 */
package br.lanvotix.mounjarei

import android.Manifest
import android.content.pm.PackageManager
import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.History
import androidx.compose.material.icons.outlined.Home
import androidx.compose.material.icons.outlined.Person
import androidx.compose.material.icons.outlined.Straighten
import androidx.compose.material.icons.outlined.Vaccines
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationBarItemDefaults
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LifecycleEventEffect
import androidx.lifecycle.viewmodel.compose.viewModel
import br.lanvotix.mounjarei.atualizacao.AtualizacaoViewModel
import br.lanvotix.mounjarei.atualizacao.Atualizacoes
import br.lanvotix.mounjarei.atualizacao.EstadoAtualizacao
import br.lanvotix.mounjarei.data.Aparencia
import br.lanvotix.mounjarei.data.PlanoDose
import br.lanvotix.mounjarei.ui.ACENTO
import br.lanvotix.mounjarei.ui.AvisoAtualizacao
import br.lanvotix.mounjarei.ui.CARTAO
import br.lanvotix.mounjarei.ui.DoseScreen
import br.lanvotix.mounjarei.ui.DoseViewModel
import br.lanvotix.mounjarei.ui.FUNDO
import br.lanvotix.mounjarei.ui.HistoryScreen
import br.lanvotix.mounjarei.ui.MedidaViewModel
import br.lanvotix.mounjarei.ui.MedindoScreen
import br.lanvotix.mounjarei.ui.MetricsScreen
import br.lanvotix.mounjarei.ui.MounjareiTheme
import br.lanvotix.mounjarei.ui.ProfileScreen
import br.lanvotix.mounjarei.ui.SEGMENTO_FUNDO
import br.lanvotix.mounjarei.ui.ScaleScreen
import br.lanvotix.mounjarei.ui.ScaleViewModel
import br.lanvotix.mounjarei.ui.TINTA_FRACA

/**
 * Order matters: each entry's index is the value stored in aba and must match the branches of the
 * when below, and Perfil sits at index 4, which ABA_PERFIL repeats.
 */
private val ABAS = listOf(
    Aba("Início", Icons.Outlined.Home),
    Aba("Histórico", Icons.Outlined.History),
    Aba("Métricas", Icons.Outlined.Straighten),
    Aba("Aplicação", Icons.Outlined.Vaccines),
    Aba("Perfil", Icons.Outlined.Person),
)
private const val ABA_PERFIL = 4

/**
 * O app inteiro: as abas, o tema escolhido e o aviso de atualização. Cada valor novo de
 * [pedidoDePesar] (ver [MainActivity.EXTRA_PESAR]) começa uma pesagem.
 */
@Composable
fun App(pedidoDePesar: Long?) {
    // Used for the notification permission check and passed to every Atualizacoes helper.
    val contexto = LocalContext.current
    // viewModel() returns instances scoped to the surrounding ViewModelStoreOwner, so these
    // survive recompositions and tab switches instead of being rebuilt with the screens.
    val balanca: ScaleViewModel = viewModel()
    val dose: DoseViewModel = viewModel()
    val medida: MedidaViewModel = viewModel()
    val atualizacao: AtualizacaoViewModel = viewModel()
    // This one state drives most tabs and also decides the start tab, the theme and whether the
    // measuring screen takes over.
    val state by balanca.state.collectAsState()
    val doseState by dose.state.collectAsState()
    val medidas by medida.state.collectAsState()
    val estadoAtualizacao by atualizacao.estado.collectAsState()
    // Sem perfil, o app abre na aba Perfil para pedir os dados.
    var aba by rememberSaveable { mutableIntStateOf(if (state.needsProfile) ABA_PERFIL else 0) }

    // Clears destaqueJaAnimou before start(), so ScaleScreen gets false for the new weighing; the
    // flag lives on the view model because ScaleScreen leaves composition whenever another tab is
    // shown.
    fun pesar() {
        balanca.destaqueJaAnimou = false
        balanca.start()
    }
    // A denial ends the attempt with nothing started and no message here; an empty result map
    // counts as all granted, since all() is true on an empty collection.
    val pedirPermissoes = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions(),
    ) { respostas -> if (respostas.values.all { it }) pesar() }
    // Permissões que faltam são pedidas antes; a pesagem começa quando todas forem dadas.
    val aoPesar = {
        val faltam = balanca.missingPermissions()
        if (faltam.isEmpty()) pesar() else pedirPermissoes.launch(faltam.toTypedArray())
    }
    // O plano é salvo com ou sem a permissão; sem ela, a partir do Android 13, o lembrete não aparece.
    val pedirNotificacoes = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) {}
    // The plan is saved first in every case; the notification request is launched only for a plan
    // with a reminder, on Android 13 or newer, while the permission is missing, and its answer is
    // ignored.
    val aoSalvarPlano = { plano: PlanoDose ->
        dose.salvarPlano(plano)
        if (plano.lembrete && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            ContextCompat.checkSelfPermission(contexto, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
        ) pedirNotificacoes.launch(Manifest.permission.POST_NOTIFICATIONS)
    }
    // A autorização para instalar é dada nas configurações, fora do app: é relida a cada retomada.
    var podeInstalar by remember { mutableStateOf(Atualizacoes.podeInstalar(contexto)) }
    // Example: the banner asks for authorization, the person grants it in settings and comes back;
    // ON_RESUME sets podeInstalar to true, so precisaAutorizar turns false on the next
    // recomposition.
    LifecycleEventEffect(Lifecycle.Event.ON_RESUME) { podeInstalar = Atualizacoes.podeInstalar(contexto) }
    // The effect reruns only when the value changes, so a repeated equal value starts nothing,
    // while a non-null value at first composition does start a weighing; tab 0 is selected first
    // so ScaleScreen is visible.
    LaunchedEffect(pedidoDePesar) {
        if (pedidoDePesar != null) {
            aba = 0
            aoPesar()
        }
    }

    // SISTEMA reads isSystemInDarkTheme(), which recomposes when the system setting changes; CLARO
    // and ESCURO ignore it.
    val escuro = when (state.aparencia) {
        Aparencia.SISTEMA -> isSystemInDarkTheme()
        Aparencia.CLARO -> false
        Aparencia.ESCURO -> true
    }
    MounjareiTheme(escuro) {
        // No modo diagnóstico a busca continua na tela inicial, que lista o que for visto.
        if (state.scanning && !state.diagnosticMode) {
            // This branch returns before the Scaffold, so while measuring there is no bottom bar
            // and no update banner, and cancelling can only go through MedindoScreen's stop().
            Box(Modifier.fillMaxSize().windowInsetsPadding(WindowInsets.safeDrawing)) {
                MedindoScreen(state, onCancel = balanca::stop)
            }
            return@MounjareiTheme
        }
        Scaffold(
            containerColor = FUNDO,
            bottomBar = {
                NavigationBar(containerColor = CARTAO) {
                    // Tapping only changes aba; since aba is rememberSaveable, the chosen tab
                    // survives configuration changes.
                    ABAS.forEachIndexed { i, a ->
                        NavigationBarItem(
                            selected = aba == i,
                            onClick = { aba = i },
                            icon = { Icon(a.icone, contentDescription = null) },
                            label = { Text(a.titulo) },
                            colors = NavigationBarItemDefaults.colors(
                                selectedIconColor = ACENTO,
                                selectedTextColor = ACENTO,
                                indicatorColor = SEGMENTO_FUNDO,
                                unselectedIconColor = TINTA_FRACA,
                                unselectedTextColor = TINTA_FRACA,
                            ),
                        )
                    }
                }
            },
        ) { margens ->
            Column(Modifier.fillMaxSize().padding(margens)) {
                // Shown above every tab. The callbacks re-check the state type at click time, so a
                // click after the state has moved on does nothing; unlike the profile tab,
                // onInstalar here installs without checking authorization, with precisaAutorizar
                // passed alongside.
                AvisoAtualizacao(
                    estado = estadoAtualizacao,
                    onBaixar = { (estadoAtualizacao as? EstadoAtualizacao.Disponivel)?.let { atualizacao.baixar(it.versao) } },
                    onInstalar = { (estadoAtualizacao as? EstadoAtualizacao.Pronta)?.let { Atualizacoes.instalar(contexto, it.apk) } },
                    onAutorizar = { Atualizacoes.abrirAutorizacao(contexto) },
                    onDispensar = atualizacao::dispensar,
                    precisaAutorizar = !podeInstalar,
                )
                // The else branch covers ABA_PERFIL and any other index.
                when (aba) {
                    // onAbrirPerfil jumps to the profile tab without the bottom bar.
                    0 -> ScaleScreen(
                        state = state,
                        destaqueJaAnimou = balanca.destaqueJaAnimou,
                        onDestaqueAnimou = { balanca.destaqueJaAnimou = true },
                        onPesar = aoPesar,
                        onParar = balanca::stop,
                        onDismissJustSaved = balanca::dismissJustSaved,
                        onDismissError = balanca::dismissError,
                        onAbrirPerfil = { aba = ABA_PERFIL },
                    )
                    1 -> HistoryScreen(
                        state = state,
                        onDelete = balanca::deleteMeasurement,
                        onAddManual = balanca::addManual,
                        onEditar = balanca::editarPesagem,
                        onTipoGrafico = balanca::setTipoGrafico,
                    )
                    // Metrics get both the scale state and the tape measurements kept by
                    // MedidaViewModel.
                    2 -> MetricsScreen(
                        state = state,
                        medidas = medidas,
                        onRegistrarMedida = medida::registrar,
                        onEditarMedida = medida::editar,
                        onExcluirMedida = medida::excluir,
                    )
                    // Only this tab reads DoseViewModel's state; saving a plan goes through
                    // aoSalvarPlano so the notification check runs.
                    3 -> DoseScreen(
                        state = doseState,
                        onSalvarPlano = aoSalvarPlano,
                        onRegistrar = dose::registrarAplicacao,
                        onEditar = dose::editarAplicacao,
                        onExcluir = dose::excluirAplicacao,
                    )
                    else -> ProfileScreen(
                        state = state,
                        atualizacao = estadoAtualizacao,
                        versaoInstalada = atualizacao.versaoInstalada,
                        onSalvar = balanca::saveProfile,
                        onAparencia = balanca::setAparencia,
                        onAlternarDiagnostico = balanca::toggleDiagnostic,
                        onImportar = balanca::importarOkok,
                        onFecharImportacao = balanca::darImportacaoPorVista,
                        onVerificarAtualizacao = { atualizacao.verificar(pedidoPelaPessoa = true) },
                        onBaixar = atualizacao::baixar,
                        onInstalar = { pronta ->
                            if (Atualizacoes.podeInstalar(contexto)) Atualizacoes.instalar(contexto, pronta.apk)
                            else Atualizacoes.abrirAutorizacao(contexto)
                        },
                    )
                }
            }
        }
    }
}
