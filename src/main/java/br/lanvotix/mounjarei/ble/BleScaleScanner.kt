package br.lanvotix.mounjarei.ble

import android.Manifest
import android.annotation.SuppressLint
import android.bluetooth.BluetoothManager
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow

/** Busca BLE da balança sobre o BluetoothLeScanner da plataforma. */
class BleScaleScanner(private val context: Context) {

    private val adapter get() = context.getSystemService(BluetoothManager::class.java)?.adapter

    /** Permissões de que a busca precisa e que ainda não foram dadas. */
    fun missingPermissions(): List<String> {
        val precisa = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            listOf(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
        } else {
            listOf(Manifest.permission.ACCESS_FINE_LOCATION)
        }
        return precisa.filter { context.checkSelfPermission(it) != PackageManager.PERMISSION_GRANTED }
    }

    fun isBluetoothOn(): Boolean = adapter?.isEnabled == true

    /**
     * Anúncios vistos enquanto o fluxo é coletado; cancelar a coleta para a busca. Com
     * [filterScale], só passam os que trazem leitura da balança. Uma falha da busca encerra o
     * fluxo com a exceção.
     */
    @SuppressLint("MissingPermission")
    fun advertisements(filterScale: Boolean): Flow<Advertisement> = callbackFlow {
        val scanner = adapter?.bluetoothLeScanner
            ?: throw IllegalStateException("Bluetooth indisponível neste aparelho.")
        val callback = object : ScanCallback() {
            override fun onScanResult(callbackType: Int, result: ScanResult) {
                val dados = result.scanRecord?.manufacturerSpecificData
                val fabricante = (0 until (dados?.size() ?: 0)).associate { dados!!.keyAt(it) to dados.valueAt(it) }
                val adv = Advertisement.de(result.device.address, result.scanRecord?.deviceName, result.rssi, fabricante)
                if (!filterScale || adv.reading != null) trySend(adv)
            }

            override fun onScanFailed(errorCode: Int) {
                close(IllegalStateException("A busca por Bluetooth falhou (código $errorCode)."))
            }
        }
        scanner.startScan(null, ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build(), callback)
        awaitClose { scanner.stopScan(callback) }
    }
}
