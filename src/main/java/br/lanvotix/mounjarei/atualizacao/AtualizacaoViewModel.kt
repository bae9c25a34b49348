package br.lanvotix.mounjarei.atualizacao

import android.app.Application
import android.content.Context
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * Dono da verificação e do download de atualizações.
 *
 * A verificação automática acontece ao criar (no `init`), no máximo uma vez a
 * cada [INTERVALO]. E tem a manual, do botão.
 */
class AtualizacaoViewModel(app: Application) : AndroidViewModel(app) {

    private val prefs = app.getSharedPreferences("atualizacao", Context.MODE_PRIVATE)

    private val _estado = MutableStateFlow<EstadoAtualizacao>(EstadoAtualizacao.Quieto)
    val estado: StateFlow<EstadoAtualizacao> = _estado.asStateFlow()

    /** Versão instalada deste build. */
    val versaoInstalada: String = "1.5"

    init {
        Atualizacoes.limparAntigos(app)
        verificar(pedidoPelaPessoa = false)
    }

    fun verificar(pedidoPelaPessoa: Boolean) {
        val agora = System.currentTimeMillis()

        // A stored time of 0 makes the first automatic check always run. INTERVALO is 21,600,000
        // ms, so a check 2 h ago skips because 2 h < 6 h.
        if (!pedidoPelaPessoa) {
            // A automática pula se houve uma checagem faz menos de [INTERVALO],
            // ou se já há algo em andamento/na tela.
            if (agora - prefs.getLong("ultima_checagem", 0L) < INTERVALO || _estado.value !is EstadoAtualizacao.Quieto) {
                return
            }
        } else {
            _estado.value = EstadoAtualizacao.Verificando
        }

        viewModelScope.launch {
            try {
                // The timestamp below is written only if this returns without throwing, so a
                // failed check doesn't delay the next automatic one. It records agora, the start
                // time, not the end.
                val encontrada = Atualizacoes.verificar()

                // Anota o instante da checagem que deu certo.
                prefs.edit().putLong("ultima_checagem", agora).apply()

                _estado.value = when {
                    encontrada != null -> EstadoAtualizacao.Disponivel(encontrada)
                    // Quieto e não EmDia: só dizemos que está tudo certo a quem
                    // perguntou.
                    pedidoPelaPessoa -> EstadoAtualizacao.EmDia
                    else -> EstadoAtualizacao.Quieto
                }
            } catch (e: CancellationException) {
                // Cancelamento do escopo não vira "falhou" na tela.
                throw e
            } catch (e: Exception) {
                // An automatic check fails silently. Only a manual one shows the error.
                _estado.value = if (pedidoPelaPessoa) {
                    EstadoAtualizacao.Falhou("Não consegui verificar agora. Tente de novo mais tarde.")
                } else {
                    EstadoAtualizacao.Quieto
                }
            }
        }
    }

    fun baixar(versao: VersaoDisponivel) {
        _estado.value = EstadoAtualizacao.Baixando(versao, 0f)

        viewModelScope.launch {
            try {
                // Progress and the end change only a Baixando state, so a late callback can't
                // overwrite a state set meanwhile, such as Quieto after dispensar.
                val apk = Atualizacoes.baixar(getApplication(), versao) { progresso ->
                    _estado.update { if (it is EstadoAtualizacao.Baixando) it.copy(progresso = progresso) else it }
                }
                _estado.update { if (it is EstadoAtualizacao.Baixando) EstadoAtualizacao.Pronta(versao, apk) else it }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                _estado.update { if (it is EstadoAtualizacao.Baixando) EstadoAtualizacao.Falhou("O download não terminou. Tente de novo.") else it }
            }
        }
    }

    /** Volta ao estado quieto. */
    fun dispensar() {
        _estado.value = EstadoAtualizacao.Quieto
    }
}

/** Intervalo mínimo entre checagens automáticas: 6 horas. */
private const val INTERVALO = 6L * 60L * 60L * 1000L
