/*
 * Screen state for a bathroom-scale app: weighings come from a Bluetooth scan, from manual entry
 * or from an OKOK history file, and are kept in a measurement store. Every change is written to
 * the store or preferences first, then copied into one immutable ScaleUiState through the state
 * flow. Changes to measurements then redraw the home-screen widgets. A scan runs as one coroutine
 * held in job, and a saved final reading ends it. Diagnostic mode also records every advertisement
 * seen.
 */
package br.lanvotix.mounjarei.ui

import android.app.Application
import androidx.glance.appwidget.updateAll
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import br.lanvotix.balanca.core.okok.ArquivoOkokInvalido
import br.lanvotix.balanca.core.okok.HistoricoOkok
import br.lanvotix.mounjarei.ble.Advertisement
import br.lanvotix.mounjarei.ble.BleScaleScanner
import br.lanvotix.mounjarei.body.BodyCompositionCalculator
import br.lanvotix.mounjarei.data.Aparencia
import br.lanvotix.mounjarei.data.Measurement
import br.lanvotix.mounjarei.data.MeasurementStore
import br.lanvotix.mounjarei.data.Perfil
import br.lanvotix.mounjarei.data.ProfileStore
import br.lanvotix.mounjarei.data.ResultadoImportacao
import br.lanvotix.mounjarei.data.TipoGrafico
import br.lanvotix.mounjarei.data.UiPrefs
import br.lanvotix.mounjarei.data.comoMedicao
import br.lanvotix.mounjarei.widget.ResumoWidget
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class ScaleViewModel(app: Application) : AndroidViewModel(app) {

  private val scanner = BleScaleScanner(app)
  private val profileStore = ProfileStore(app)
  private val measurementStore = MeasurementStore(app)

  /**
   * The profile and the stored measurements are read synchronously while the view model is built.
   * Chart type and appearance are filled in later by the init block.
   */
  private val _state = MutableStateFlow(
    ScaleUiState(
      perfil = profileStore.load(),
      measurements = measurementStore.loadAll()
    )
  )
  val state: StateFlow<ScaleUiState> = _state.asStateFlow()

  fun missingPermissions(): List<String> = scanner.missingPermissions()

  fun saveProfile(perfil: Perfil) {
    profileStore.save(perfil)
    _state.update {
      it.copy(perfil = perfil)
    }
  }

  /** Redesenha todos os widgets na mesma hora. Falhar em atualizar um
   *  widget nunca pode derrubar a medição salva. */
  private fun avisarWidget() {
    // The version counter is bumped before the async redraw. runCatching swallows any error from
    // updateAll, so a widget failure never reaches the caller after the measurement is already
    // stored.
    ResumoWidget.versao.intValue++
    viewModelScope.launch {
      runCatching { ResumoWidget().updateAll(getApplication()) }
    }
  }

  fun addManual(timestamp: Long, weightKg: Double) {
    // The id comes from the current clock. A manual entry has no impedance (0f) and no
    // composition, so body fat is never computed for it.
    val measurements = measurementStore.add(
      Measurement(
        id = System.currentTimeMillis(),
        timestamp = timestamp,
        weightKg = weightKg,
        impedanceOhm = 0f,
        composition = null,
        manual = true
      )
    )
    _state.update {
      it.copy(measurements = measurements.sortedByDescending { m -> m.timestamp })
    }
    avisarWidget()
  }

  fun editarPesagem(id: Long, quando: Long, pesoKg: Double) {
    // An id not in the current state list is ignored without error.
    val atual = _state.value.measurements.firstOrNull { it.id == id } ?: return
    val atualizada = atual.copy(
      timestamp = quando,
      // Pesagem automática guarda o peso que a balança mediu; só a pesagem
      // manual aceita o número digitado
      weightKg = if (atual.manual) pesoKg else atual.weightKg
    )
    val measurements = measurementStore.update(atualizada)
    _state.update { it.copy(measurements = measurements) }
    avisarWidget()
  }

  fun deleteMeasurement(id: Long) {
    val measurements = measurementStore.delete(id)
    _state.update {
      it.copy(measurements = measurements.sortedByDescending { m -> m.timestamp })
    }
    avisarWidget()
  }

  fun start() {
    // A running job means a scan is already active, so a second call does nothing.
    if (job != null) return
    if (!scanner.isBluetoothOn()) {
      _state.update { it.copy(error = "Ligue o Bluetooth para ler a balança.") }
      return
    }
    _state.update { it.copy(scanning = true, justSaved = null, error = null) }
    job = viewModelScope.launch {
      try {
        // In diagnostic mode the scanner is asked not to filter for the scale, so other devices'
        // advertisements reach onAdvertisement too.
        scanner.advertisements(filterScale = !_state.value.diagnosticMode)
          .collect { onAdvertisement(it) }
      } catch (e: CancellationException) {
        // Cancellation from stop() is rethrown so that it is not shown as an error.
        throw e
      } catch (e: Exception) {
        _state.update { it.copy(scanning = false, error = e.message) }
        // Clearing job lets start() run again after a failed scan.
        job = null
      }
    }
  }

  fun stop() {
    job?.cancel()
    job = null
    _state.update { it.copy(scanning = false, live = null) }
  }

  fun toggleDiagnostic() {
    // Both values are read before stop(), because stop() resets scanning to false.
    val enable = !_state.value.diagnosticMode
    val wasScanning = _state.value.scanning
    stop()
    _state.update {
      it.copy(diagnosticMode = enable, seen = emptyList())
    }
    // The scan restarts with the new mode's filter, since start() reads diagnosticMode again.
    if (wasScanning) start()
  }

  fun dismissJustSaved() = _state.update { it.copy(justSaved = null) }
  fun dismissError() = _state.update { it.copy(error = null) }

  private fun onAdvertisement(adv: Advertisement) {
    val reading = adv.reading

    if (_state.value.diagnosticMode) {
      _state.update {
        // The newest advertisement goes first, equal ones are merged, and the list is capped at 60
        // entries.
        it.copy(seen = (listOf(adv) + it.seen).distinct().take(60))
      }
    }

    if (reading == null) return
    _state.update { it.copy(live = adv) }

    // só leituras finais que ainda não foram salvas
    if (!reading.isFinal) return
    // A final reading whose weight and impedance the store already treats as a duplicate is not
    // saved again.
    if (measurementStore.isDuplicate(reading.weight.kg, reading.impedanceOhm)) return

    val perfil = _state.value.perfil
    val pessoa = perfil?.comoPessoa()
    val composition =
      if (pessoa != null && reading.impedanceOhm > 0)
        BodyCompositionCalculator.calculate(pessoa, reading.weight.kg, reading.impedanceOhm)
      else
        null

    val measurement = Measurement(
      id = System.currentTimeMillis(),
      timestamp = System.currentTimeMillis(),
      weightKg = reading.weight.kg,
      impedanceOhm = reading.impedanceOhm,
      composition = composition
    )

    val measurements = measurementStore.add(measurement)
    _state.update {
      it.copy(
        measurements = measurements.sortedByDescending { m -> m.timestamp },
        justSaved = measurement
      )
    }
    avisarWidget()

    // uma pesagem salva encerra a busca
    stop()
  }

  // ====== Importação OKOK ======

  fun importarOkok(bytes: ByteArray) {
    // The previous import result is cleared so the UI shows only the importing state.
    _state.update { it.copy(importacao = null, importando = true) }
    viewModelScope.launch {
      val resultado = withContext(Dispatchers.IO) {
        try {
          val lidas = HistoricoOkok.ler(bytes).map { it.comoMedicao() }
          // merge returns two values, the new rows and the rows it updated.
          val (novas, atualizadas) = measurementStore.merge(lidas)
          ResultadoImportacao.Pronto(
            importadas = novas,
            repetidas = atualizadas,
            de = lidas.minOfOrNull { it.timestamp },
            ate = lidas.maxOfOrNull { it.timestamp }
          )
        } catch (e: ArquivoOkokInvalido) {
          ResultadoImportacao.Falhou(e.message ?: "Arquivo inválido.")
        } catch (e: CancellationException) {
          throw e
        } catch (e: Exception) {
          ResultadoImportacao.Falhou(
            "Não consegui ler este arquivo. Ele veio do app da OKOK, em " +
              "Exportação de dados → Excel?"
          )
        }
      }
      _state.update {
        // The list is reloaded from the store because merge changed it without returning the full
        // list.
        it.copy(
          measurements = measurementStore.loadAll().sortedByDescending { m -> m.timestamp },
          importacao = resultado,
          importando = false
        )
      }
      avisarWidget()
    }
  }

  fun darImportacaoPorVista() = _state.update { it.copy(importacao = null) }

  fun setTipoGrafico(tipo: TipoGrafico) {
    uiPrefs.salvarTipoGrafico(tipo)
    _state.update { it.copy(tipoGrafico = tipo) }
  }

  /** Marca se o destaque da pesagem nova já foi animado na tela. */
  var destaqueJaAnimou: Boolean = false

  private val uiPrefs = UiPrefs(app)

  fun setAparencia(aparencia: Aparencia) {
    uiPrefs.salvarAparencia(aparencia)
    _state.update { it.copy(aparencia = aparencia) }
  }

  private var job: Job? = null

  init {
    // preferência de gráfico e de aparência lembradas entre aberturas do app
    _state.update {
      it.copy(
        tipoGrafico = uiPrefs.tipoGrafico(),
        aparencia = uiPrefs.aparencia()
      )
    }
  }
}
