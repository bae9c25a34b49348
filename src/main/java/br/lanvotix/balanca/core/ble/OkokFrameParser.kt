/*
 * Decodes raw Okok scale frames into ScaleReading values. parse picks a decoder from the first
 * byte, and for 0xCA also from the second byte. Each decoder checks a minimum length with require,
 * reads fixed offsets through beInt/beLong and builds the Weight with parseWeight. Only the 0xC0
 * path uses decrypt, to unscramble weight and impedance with the caller's key and to derive the
 * MAC from the frame. The object holds no state.
 */
package br.lanvotix.balanca.core.ble

object OkokFrameParser {

    /**
     * Decodifica um frame completo do protocolo Okok.
     * Lança [FrameFormatException] para frame vazio, cabeçalho desconhecido ou versão legada desconhecida.
     * Lança [IllegalArgumentException] para frames com tamanho abaixo do mínimo esperado.
     *
     * [encryptionKey]: used only for BROADCAST_V2 frames flagged as encrypted;
     * without a key of at least 4 bytes the reading comes back with `needsKey=true`.
     */
    fun parse(data: ByteArray, mac: String, encryptionKey: ByteArray? = null): ScaleReading {
        // An empty array throws here rather than hitting an index error on the header byte.
        if (data.isEmpty()) throw FrameFormatException("frame vazio")
        return when (data[0].toInt() and 0xFF) {
            0xCA -> {
                // A one-byte 0xCA frame goes to parseLegacy, whose length check then throws
                // IllegalArgumentException rather than FrameFormatException.
                if (data.size > 1 && (data[1].toInt() and 0xFF) == 0x20) parseBroadcast(data, mac)
                else parseLegacy(data, mac)
            }
            0xC0 -> parseBroadcastV2(data, mac, encryptionKey)
            0xFF -> parseCloud(data, mac)
            else -> throw FrameFormatException("cabeçalho desconhecido: 0x%02X".format(data[0].toInt() and 0xFF))
        }
    }

    // Os helpers beInt/beLong são seguros com qualquer ByteArray de tamanho >= len necessário.
    // As funções de parse chamam require() antes de acessar bytes fixos do frame.

    private fun parseBroadcast(d: ByteArray, mac: String): ScaleReading {
        require(d.size >= 14) { "frame curto para okokBroadcast: ${d.size}" }
        val prop = ScaleProperty(d[8].toInt() and 0xFF)
        val productId = beLong(d, 3, 4)
        val impedFlag = (d[7].toInt() and 0xFF) != 0

        // A non-final frame returns zero kg, an empty display string and zero impedance, keeping
        // only the unit, decimals, product id and impedance flag.
        if (!prop.isFinal) {
            return ScaleReading(
                variant = OkokVariant.BROADCAST, mac = mac,
                weight = Weight(0.0, "", prop.unit, prop.decimals),
                impedanceOhm = 0f, measureSeqNo = 0, productId = productId,
                property = prop, hasImpedance = impedFlag, isFinal = false,
                encrypted = false, needsKey = false,
            )
        }
        // Weight is read from bytes 10–11 and impedance from bytes 12–13 in tenths of an ohm, so
        // 0x01 0xF4 gives 500, which is 50.0 Ω.
        return ScaleReading(
            variant = OkokVariant.BROADCAST, mac = mac,
            weight = parseWeight(d[10], d[11], prop.unit, prop.decimals),
            impedanceOhm = beInt(d, 12, 2) / 10f,
            measureSeqNo = d[9].toInt() and 0xFF,
            productId = productId, property = prop,
            hasImpedance = impedFlag, isFinal = true,
            encrypted = false, needsKey = false,
        )
    }

    private fun parseBroadcastV2(d: ByteArray, mac: String, key: ByteArray?): ScaleReading {
        require(d.size >= 9) { "frame curto para okokBroadcastV2: ${d.size}" }
        // Bit 7 of byte 4 is also the top bit of the raw impedance; decrypt leaves it untouched
        // and the later 0x7FFF mask drops it.
        val broadcastOption = d[4].toInt() and 0x80
        val encrypted = broadcastOption != 0
        // With at least 15 bytes, bytes 11–14 are both the key for decrypting bytes 9–10 into the
        // first two MAC bytes and the last four MAC bytes; shorter frames keep the caller's mac.
        val finalMac = if (encrypted && d.size >= 15) formatMac(byteArrayOf(
            decrypt(beInt(d, 9, 2), byteArrayOf(d[11], d[12], d[13], d[14])).let { (it shr 8 and 0xFF).toByte() },
            decrypt(beInt(d, 9, 2), byteArrayOf(d[11], d[12], d[13], d[14])).let { (it and 0xFF).toByte() },
            d[11], d[12], d[13], d[14]
        )) else mac

        // Here hasImpedance and isFinal come from this property byte, not from a separate frame
        // byte as in BROADCAST.
        val prop = ScaleProperty(d[8].toInt() and 0xFF)
        val productId = beLong(d, 6, 2)
        val weightHi = d[2]
        val weightLo = d[3]
        val rawImpedance = beInt(d, 4, 2)
        var needsKey = false
        var w1: Byte = weightHi
        var w2: Byte = weightLo
        var impedRaw = rawImpedance

        if (encrypted) {
            // Without a usable key, weight and impedance are zeroed and needsKey is set, so the
            // caller gets 0 kg instead of scrambled values.
            if (key == null || key.size < 4) { needsKey = true; w1 = 0; w2 = 0; impedRaw = 0 }
            else {
                // The two weight bytes are decrypted as one 16-bit value, and the high bit of
                // weightHi passes through unchanged.
                val pair = ((weightHi.toInt() and 0xFF) shl 8) or (weightLo.toInt() and 0xFF)
                val dec = decrypt(pair, key)
                w1 = ((dec shr 8) and 0xFF).toByte()
                w2 = (dec and 0xFF).toByte()
                impedRaw = decrypt(rawImpedance, key) and 0x7FFF
            }
        }
        return ScaleReading(
            variant = OkokVariant.BROADCAST_V2, mac = finalMac,
            weight = parseWeight(w1, w2, prop.unit, prop.decimals),
            impedanceOhm = impedRaw / 10f,
            measureSeqNo = d[1].toInt() and 0xFF,
            productId = productId, property = prop,
            hasImpedance = prop.hasImpedance, isFinal = prop.isFinal,
            encrypted = encrypted, needsKey = needsKey,
        )
    }

    private fun parseCloud(d: ByteArray, mac: String): ScaleReading {
        require(d.size >= 10) { "frame curto para okokCloud: ${d.size}" }
        val lattice = d[2].toInt() and 0xFF
        val prop = ScaleProperty(d[3].toInt() and 0xFF)
        val rawProductId = beLong(d, 6, 4)
        var productId = rawProductId
        var forcedProp = prop

        // Both product ids force property 0x04, which gives kilograms, cloudDecimals 1 and
        // cloudV4Decimals 2; the first id also replaces the reported product id.
        if (rawProductId == 0xFAFBFCFDL) {
            forcedProp = ScaleProperty(0x04)
            productId = 997264800L
        } else if (rawProductId == 1104000001L) {
            forcedProp = ScaleProperty(0x04)
        }
        // Lattice 0x10 and 0x11 read decimals from bits 5–6; every other lattice reads them from
        // bits 1–2.
        val decimals = if (lattice == 0x10 || lattice == 0x11) forcedProp.cloudV4Decimals else forcedProp.cloudDecimals
        // Cloud frames store the weight low byte first, so d[5] is passed as the high byte.
        return ScaleReading(
            variant = OkokVariant.CLOUD, mac = mac,
            weight = parseWeight(d[5], d[4], forcedProp.unit, decimals),
            impedanceOhm = 0f, measureSeqNo = 0,
            productId = productId, property = forcedProp,
            hasImpedance = false, isFinal = true, encrypted = false, needsKey = false,
        )
    }

    private fun parseLegacy(d: ByteArray, mac: String): ScaleReading {
        require(d.size >= 11) { "frame curto para okok legado: ${d.size}" }
        val marker = d[1].toInt() and 0xFF
        // Markers 0x11 and 0x10 swap the positions of the state and property bytes (bytes 3 and
        // 4).
        val (state, prop) = when (marker) {
            0x11 -> d[4].toInt() and 0xFF to ScaleProperty(d[3].toInt() and 0xFF)
            0x10 -> d[3].toInt() and 0xFF to ScaleProperty(d[4].toInt() and 0xFF)
            else -> throw FrameFormatException("versão legada desconhecida: 0x%02X".format(marker))
        }
        // With marker 0x10 and state 0, bytes 8–9 are always kilograms with one decimal and the
        // property is ignored, so 0x02 0x6C gives 620, which is 62.0 kg.
        if (state == 0x00 && marker == 0x10) {
            return ScaleReading(
                variant = OkokVariant.LEGACY, mac = mac,
                weight = Weight(beInt(d, 8, 2) / 10.0, (beInt(d, 8, 2) / 10f).toString(), WeightUnit.KG, 1),
                impedanceOhm = 0f, measureSeqNo = 0, productId = 0L,
                property = prop, hasImpedance = false, isFinal = true, encrypted = false, needsKey = false,
            )
        }
        return ScaleReading(
            variant = OkokVariant.LEGACY, mac = mac,
            weight = parseWeight(d[5], d[6], prop.unit, prop.decimals),
            impedanceOhm = 0f, measureSeqNo = 0,
            productId = beLong(d, 7, 4), property = prop,
            hasImpedance = state != 0x00, isFinal = prop.isFinal, encrypted = false, needsKey = false,
        )
    }

    /**
     * Scrambles only the low 15 bits with four key-byte XORs and right rotations of 1, 3 and 2. It
     * then restores bit 15 of the input, and keys shorter than 4 bytes yield 0.
     */
    fun decrypt(value: Int, key: ByteArray): Int {
        if (key.size < 4) return 0
        var v = value and 0x7FFF
        v = v xor (key[0].toInt() and 0xFF)
        v = rotateRight(v, 1)
        v = v xor (key[1].toInt() and 0xFF)
        v = rotateRight(v, 3)
        v = v xor (key[2].toInt() and 0xFF)
        v = rotateRight(v, 2)
        v = v xor (key[3].toInt() and 0xFF)
        return v or ((value shr 15) and 0x01 shl 15)
    }

    // Rotação à direita dentro de 15 bits
    private fun rotateRight(v: Int, shift: Int): Int {
        // The result stays within 15 bits, so rotating 1 right by 1 gives 0x4000.
        val r = shift and 0x0F
        return ((v and 0x7FFF) ushr r) or ((v and 0x7FFF) shl (15 - r)) and 0x7FFF
    }

    // Os loops não verificam bounds: os chamadores garantem o tamanho mínimo do frame antes de chamar
    private fun beInt(d: ByteArray, offset: Int, length: Int): Int {
        // Big-endian, with each byte shifted in after the previous ones, so 0x01 0xF4 gives 500.
        var r = 0
        for (i in 0 until length) r = (r shl 8) or (d[offset + i].toInt() and 0xFF)
        return r
    }

    private fun beLong(d: ByteArray, offset: Int, length: Int): Long {
        var r = 0L
        for (i in 0 until length) r = (r shl 8) or (d[offset + i].toLong() and 0xFF)
        return r
    }

    /**
     * Each byte becomes two uppercase hex digits, and the digits are joined with colons.
     */
    private fun formatMac(b: ByteArray): String =
        b.joinToString(":") { "%02X".format(it.toInt() and 0xFF) }
}
