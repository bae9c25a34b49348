/*
 * Holds the dose plan, the application history and the brands already used as a StateFlow of
 * DoseUiState, filled from DoseStore and AplicacaoStore when the model is built. Saving a plan
 * writes it to DoseStore, swaps only the plan in the state and then reschedules the reminder.
 * Adding, editing or deleting an application writes to AplicacaoStore first and then reloads the
 * whole state, so the history and the brand list shown always match what the store returns.
 */
package br.lanvotix.mounjarei.ui

import android.app.Application

import androidx.lifecycle.AndroidViewModel

import br.lanvotix.mounjarei.data.Aplicacao
import br.lanvotix.mounjarei.data.AplicacaoStore
import br.lanvotix.mounjarei.data.DoseStore
import br.lanvotix.mounjarei.data.PlanoDose
import br.lanvotix.mounjarei.notif.Lembrete

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/** Domínio "dose": plano vigente e histórico de aplicações. */
class DoseViewModel(app: Application) : AndroidViewModel(app) {
    private val doseStore = DoseStore(app)
    private val aplicacaoStore = AplicacaoStore(app)

    private val _state = MutableStateFlow(DoseUiState())
    val state: StateFlow<DoseUiState> = _state.asStateFlow()

    init { recarregar() }

    /**
     * Reads all three fields fresh from the stores in one update, keeping the list order and
     * brands exactly as the stores return them.
     */
    private fun recarregar() {
        _state.update {
            it.copy(
                plano = doseStore.load(),
                aplicacoes = aplicacaoStore.loadAll(),
                marcasUsadas = aplicacaoStore.marcasUsadas(),
            )
        }
    }

    /** Salva o plano e reagenda o lembrete. */
    fun salvarPlano(plano: PlanoDose) {
        doseStore.save(plano)
        // Only the plan is replaced here; the application list and brands keep their current
        // values.
        _state.update { it.copy(plano = plano) }
        Lembrete.reagendar(getApplication())
    }

    fun registrarAplicacao(aplicacao: Aplicacao) {
        aplicacaoStore.add(aplicacao)
        recarregar()
    }

    fun editarAplicacao(aplicacao: Aplicacao) {
        aplicacaoStore.update(aplicacao)
        recarregar()
    }

    fun excluirAplicacao(id: Long) {
        aplicacaoStore.delete(id)
        recarregar()
    }
}
