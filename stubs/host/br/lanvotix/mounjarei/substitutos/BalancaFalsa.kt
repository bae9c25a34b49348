/*
 * Stand-in for the Bluetooth scale (a device that isn't here). Robolectric's Bluetooth shadows
 * stand in for the radio; this hands OKOK advertisement frames to every scan callback the app's
 * scanner registered, as the scale's broadcasts would arrive.
 */
package br.lanvotix.mounjarei.substitutos

import android.bluetooth.BluetoothManager
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Context
import android.os.SystemClock
import org.robolectric.Shadows.shadowOf

object BalancaFalsa {

    const val ENDERECO = "C0:DE:00:12:34:56"

    private fun adaptador(context: Context) = context.getSystemService(BluetoothManager::class.java)!!.adapter

    /** Liga ou desliga o Bluetooth do aparelho. */
    fun bluetooth(context: Context, ligado: Boolean) {
        if (ligado) adaptador(context).enable() else adaptador(context).disable()
    }

    /** Quantas buscas estão registradas agora. */
    fun buscasAtivas(context: Context): Int =
        adaptador(context).bluetoothLeScanner?.let { shadowOf(it).scanCallbacks.size } ?: 0

    /**
     * Anuncia [frame] como dados de fabricante (os dois primeiros bytes do frame são o id de
     * fabricante, em little-endian, como no ar) de [endereco], com [nome] se houver.
     */
    fun anunciar(context: Context, frame: ByteArray, endereco: String = ENDERECO, nome: String? = "Balança") {
        val adapter = adaptador(context)
        val pacote = mutableListOf<Byte>()
        nome?.let { n ->
            val b = n.toByteArray()
            pacote += (b.size + 1).toByte(); pacote += 0x09; pacote += b.toList()
        }
        pacote += (frame.size + 1).toByte(); pacote += 0xFF.toByte(); pacote += frame.toList()
        val resultado = ScanResult(
            adapter.getRemoteDevice(endereco),
            ScanRecord.parseFromBytes(pacote.toByteArray()),
            -58,
            SystemClock.elapsedRealtimeNanos(),
        )
        shadowOf(adapter.bluetoothLeScanner).scanCallbacks.toList()
            .forEach { it.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, resultado) }
    }

    /**
     * Frame BROADCAST_V2 (cabeçalho 0xC0) sem criptografia: peso em centésimos de kg, impedância
     * em décimos de ohm; [final] marca a leitura estabilizada.
     */
    fun frameV2(kg: Double, impedanciaOhm: Double, final: Boolean, sequencia: Int = 1): ByteArray {
        val peso = Math.round(kg * 100).toInt()
        val imp = Math.round(impedanciaOhm * 10).toInt() and 0x7FFF
        // Propriedade: bit 0 final, bits 1-2 = 2 (duas casas), bits 3-4 = 0 (kg), bit 5 impedância.
        val prop = (if (final) 1 else 0) or (2 shl 1) or (if (imp > 0) 1 shl 5 else 0)
        return byteArrayOf(
            0xC0.toByte(), sequencia.toByte(), (peso shr 8).toByte(), peso.toByte(),
            (imp shr 8).toByte(), imp.toByte(), 0x00, 0x01, prop.toByte(),
        )
    }
}
