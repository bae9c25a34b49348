package br.lanvotix.balanca.core.ble

import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

class OkokFrameParserTest {

    private fun frame(hex: String) = hex.split(" ").map { it.toInt(16).toByte() }.toByteArray()
    private fun ler(hex: String, chave: ByteArray? = null) = OkokFrameParser.parse(frame(hex), "11:22:33:44:55:66", chave)

    /** (variante, kg, texto, ohm, sequência, produto, final, com impedância) */
    private fun resumo(r: ScaleReading) =
        listOf(r.variant, r.weight.kg, r.weight.display, r.impedanceOhm, r.measureSeqNo, r.productId, r.isFinal, r.hasImpedance)

    @Test
    fun cadaCabecalhoTemSuaVariante() {
        val B = OkokVariant.BROADCAST; val L = OkokVariant.LEGACY; val C = OkokVariant.CLOUD
        // 0xCA 0x20: final com peso, impedância e sequência; não final zera o peso.
        assertEquals(listOf(B, 80.5, "80.5", 500f, 7, 42L, true, true), resumo(ler("CA 20 00 00 00 00 2A 01 05 07 1F 72 13 88")))
        assertEquals(listOf(B, 0.0, "", 0f, 0, 42L, false, true), resumo(ler("CA 20 00 00 00 00 2A 01 04 07 1F 72 13 88")))
        // 0xCA 0x10 com estado 0: décimos de kg nos bytes 8 e 9.
        assertEquals(listOf(L, 75.0, "75.0", 0f, 0, 0L, true, false), resumo(ler("CA 10 00 00 04 00 00 00 02 EE 00")))
        // 0xCA 0x11: estado e propriedade trocados; propriedade em libras.
        assertEquals(listOf(L, 80.0, "176.4", 0f, 0, 9L, true, true), resumo(ler("CA 11 00 11 01 06 E4 00 00 00 09")))
        // 0xFF: produto FAFBFCFD força kg com 1 casa e troca o id; lattice 0x10 lê as casas dos bits 5-6.
        assertEquals(listOf(C, 80.0, "80.0", 0f, 0, 997264800L, true, false), resumo(ler("FF 00 00 00 20 03 FA FB FC FD")))
        assertEquals(80.0, ler("FF 00 10 40 20 03 00 00 00 01").weight.kg, 0.0)
        // 0xC0 sem criptografia.
        assertEquals(listOf(OkokVariant.BROADCAST_V2, 80.5, "80.5", 500f, 3, 1L, true, true),
            resumo(ler("C0 03 1F 72 13 88 00 01 25")))
    }

    @Test
    fun v2CriptografadoComESemChave() {
        // Peso 0x5DBA e impedância 0xE33C cifrados com a chave 01 02 03 04; bytes 9-14 trazem o MAC.
        val r = ler("C0 05 5D BA E3 3C 00 01 25 E8 4F 12 34 56 78", byteArrayOf(1, 2, 3, 4))
        assertEquals(listOf(80.5, 500f, "AB:CD:12:34:56:78", true, false),
            listOf(r.weight.kg, r.impedanceOhm, r.mac, r.encrypted, r.needsKey))
        val semChave = ler("C0 05 5D BA E3 3C 00 01 25")
        assertEquals(listOf(0.0, 0f, "11:22:33:44:55:66", true, true),
            listOf(semChave.weight.kg, semChave.impedanceOhm, semChave.mac, semChave.encrypted, semChave.needsKey))
    }

    @Test
    fun framesRuinsSaoRecusados() {
        assertThrows(FrameFormatException::class.java) { OkokFrameParser.parse(ByteArray(0), "") }
        assertThrows(FrameFormatException::class.java) { ler("12 20 00 00 00 00 00 00 00 00 00 00 00 00") }
        assertThrows(FrameFormatException::class.java) { ler("CA 12 00 00 00 00 00 00 00 00 00") }
        listOf("CA", "CA 20 00 00 00 00 2A 01 05 07 1F 72 13", "CA 10 00 00 04 00 00 00 02 EE",
            "FF 00 00 00 20 03 FA FB FC", "C0 03 1F 72 13 88 00 01").forEach {
            assertThrows(it, IllegalArgumentException::class.java) { ler(it) }
        }
    }
}
