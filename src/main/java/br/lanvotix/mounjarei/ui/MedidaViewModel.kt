/*
 * Keeps the list of registered measurements as a StateFlow of MedidaUiState, loaded from
 * MedidaStore when the model is built. Each add, edit or delete calls the store and builds a new
 * state from the list that call returns, so the state shows exactly what the store hands back
 * after each change.
 */
package br.lanvotix.mounjarei.ui

import android.app.Application

import androidx.lifecycle.AndroidViewModel

import br.lanvotix.mounjarei.data.Medida
import br.lanvotix.mounjarei.data.MedidaStore

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/** Domínio "medida": a lista de medidas registradas. */
class MedidaViewModel(app: Application) : AndroidViewModel(app) {
    private val store = MedidaStore(app)

    private val _state = MutableStateFlow(MedidaUiState())
    val state: StateFlow<MedidaUiState> = _state.asStateFlow()

    init { _state.value = MedidaUiState(store.loadAll()) }

    fun registrar(medida: Medida) {
        _state.value = MedidaUiState(store.add(medida))
    }

    fun editar(medida: Medida) {
        _state.value = MedidaUiState(store.update(medida))
    }

    fun excluir(id: Long) {
        _state.value = MedidaUiState(store.delete(id))
    }
}
