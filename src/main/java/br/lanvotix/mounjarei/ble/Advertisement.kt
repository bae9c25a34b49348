package br.lanvotix.mounjarei.ble

import br.lanvotix.balanca.core.ble.OkokFrameParser
import br.lanvotix.balanca.core.ble.ScaleReading

/**
 * Um anúncio BLE visto na busca: quem anunciou, o que a linha do diagnóstico mostra e, quando os
 * bytes são um frame da balança, a leitura decodificada. Comparado por valor (ScaleViewModel
 * descarta repetidos com `distinct()`), por isso os bytes vão como texto hex.
 */
data class Advertisement(
    val address: String,
    val name: String?,
    val rssi: Int,
    /** Dados de fabricante como o frame OKOK os vê: os 2 bytes do id de fabricante primeiro. */
    val hex: String,
    val reading: ScaleReading?,
) {
    companion object {
        /** Cabeçalhos de frame que o [OkokFrameParser] conhece. */
        private val CABECALHOS = setOf(0xCA, 0xC0, 0xFF)

        /**
         * Monta o anúncio a partir dos dados de fabricante ([fabricante] = id → bytes depois do
         * id). O id vai em little-endian no ar, então o byte baixo do id é o cabeçalho do frame.
         */
        fun de(address: String, name: String?, rssi: Int, fabricante: Map<Int, ByteArray>): Advertisement {
            val frames = fabricante.map { (id, dados) ->
                byteArrayOf((id and 0xFF).toByte(), (id shr 8 and 0xFF).toByte()) + dados
            }
            // Frames that fail to parse give no reading; they still show in the diagnostic list.
            val reading = frames.firstNotNullOfOrNull { frame ->
                if ((frame[0].toInt() and 0xFF) !in CABECALHOS) null
                else runCatching { OkokFrameParser.parse(frame, address) }.getOrNull()
            }
            val hex = frames.joinToString(" | ") { f -> f.joinToString("") { "%02X".format(it) } }
            return Advertisement(address, name, rssi, hex, reading)
        }
    }
}
