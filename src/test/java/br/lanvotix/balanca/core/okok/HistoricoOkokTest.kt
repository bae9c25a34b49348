/*
 * Tests HistoricoOkok.ler and PlanilhaXls.ler against .xls files built in memory. reg writes one
 * BIFF record as type, length and body. label and texto build text cells. xls wraps a globals
 * substream and one sheet substream in an OLE container through POI, and okok lays them out the
 * way the OKOK export does. The tests cover year assignment across year ends, chronological order,
 * rejection messages, and the decoding of RK, MULRK and SST strings split across CONTINUE records.
 */
package br.lanvotix.balanca.core.okok

import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.text.SimpleDateFormat
import java.util.TimeZone
import org.apache.poi.poifs.filesystem.POIFSFileSystem
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class HistoricoOkokTest {

    private val utc = TimeZone.getTimeZone("UTC")

    @Test
    fun anoDeCadaLinhaVemDoPeriodoEVoltaNaVirada() {
        // Rows are listed newest first, and weights follow the row index. The "Média" row is
        // expected to be skipped, and "08 : 00" with spaces to read as 08:00.
        val pesagens = HistoricoOkok.ler(
            okok(
                "2023-12-05 ~ 2025-01-02",
                "01-02" to "07:00", "12-31" to "23:59", "12-31" to "06:00", "03-01" to "08 : 00", "Média" to "", "12-05" to "09:30",
            ),
            utc,
        )
        val formato = SimpleDateFormat("yyyy-MM-dd HH:mm").apply { timeZone = utc }
        // The expected list is chronological: 12-05 lands in 2023, both 12-31 rows in 2024, and
        // 01-02 in 2025.
        assertEquals(
            listOf("2023-12-05 09:30 75.0", "2024-03-01 08:00 73.0", "2024-12-31 06:00 72.0", "2024-12-31 23:59 71.0", "2025-01-02 07:00 70.0"),
            pesagens.map { "${formato.format(it.quando)} ${it.pesoKg}" },
        )
    }

    @Test
    fun recusaComOMotivo() {
        listOf(
            // A mais velha cai em 2024-12-31, não no início do período.
            okok("2024-01-01 ~ 2025-01-02", "01-02" to "07:00", "12-31" to "06:00") to "As datas do arquivo não fecham com o período",
            okok("2024-01-01 ~ 2025-01-02") to "O arquivo não tem nenhuma pesagem.",
            okok("Tudo", "01-02" to "07:00") to "Não achei o período no cabeçalho.",
            ByteArray(0) to "Arquivo pequeno demais para ser um .xls",
        ).forEach { (bytes, motivo) ->
            val erro = assertThrows(ArquivoOkokInvalido::class.java) { HistoricoOkok.ler(bytes, utc) }
            // The check uses startsWith, so messages may carry detail after the expected prefix.
            assertTrue(erro.message, erro.message!!.startsWith(motivo))
        }
    }

    @Test
    fun planilhaLeRkMulrkESstQueSegueEmContinue() {
        // SST with 3 total and 3 unique strings. "Peso" fits whole. The second string declares 6
        // characters but holds only "Gor" here, as 8-bit text.
        val sst = reg(0x00FC) { putInt(3); putInt(3); texto("Peso"); s(6); put(0); put("Gor".toByteArray()) }
        // O 2º texto segue no CONTINUE, agora em 16 bits; o 3º começa no CONTINUE seguinte.
        val continua = reg(0x003C) { put(1); put("dão".toByteArray(Charsets.UTF_16LE)) }
        val outro = reg(0x003C) { texto("Água") }
        // LABELSST cells on row 0 point at SST indexes 0 to 2. The RK values are 469 (integer
        // flag), 7235/100 = 72.35 (integer and divide-by-100 flags), and the top 32 bits of 1.5.
        // The MULRK fills columns 3 to 5 of row 2.
        val celulas = (0..2).map { i -> reg(0x00FD) { s(0, i, 0); putInt(i) } } + listOf(
            reg(0x027E) { s(1, 0, 0); putInt((469 shl 2) or 2) },
            reg(0x027E) { s(1, 1, 0); putInt((7235 shl 2) or 3) },
            reg(0x027E) { s(1, 2, 0); putInt((java.lang.Double.doubleToLongBits(1.5) ushr 32).toInt()) },
            reg(0x00BD) { s(2, 3); listOf(10, -4, 25).forEach { s(0); putInt((it shl 2) or 2) }; s(5) },
        )
        val p = PlanilhaXls.ler(xls(listOf(sst, continua, outro), celulas))
        assertEquals(listOf("Peso", "Gordão", "Água"), (0..2).map { p.texto(0, it) })
        assertEquals(listOf(469.0, 72.35, 1.5, 10.0, -4.0, 25.0), (0..2).map { p.numero(1, it) } + (3..5).map { p.numero(2, it) })
        // Rows 0 to 2 hold data, so the count is 3.
        assertEquals(3, p.linhas)
    }

    /** O .xls da OKOK: o período na linha 2 e, da linha 4 em diante, data, hora e peso 70 + i. */
    private fun okok(periodo: String, vararg linhas: Pair<String, String>) = xls(
        celulas = listOf(label(2, 0, periodo)) + linhas.flatMapIndexed { i, (data, hora) ->
            listOf(label(4 + i, 0, data), label(4 + i, 1, hora), reg(0x0203) { s(4 + i, 2, 0); putDouble(70.0 + i) })
        },
    )

    /** Fluxo BIFF8 (globais, aba) num contêiner OLE; com 4096 bytes ou mais, fica fora do mini-stream. */
    private fun xls(globais: List<ByteArray> = emptyList(), celulas: List<ByteArray>): ByteArray {
        val bof = reg(0x0809) { put(ByteArray(16)) }
        // The same zeroed BOF opens both substreams, and each ends with an EOF record (0x000A).
        val fluxo = (listOf(bof) + globais + reg(0x000A) + bof + celulas + reg(0x000A)).reduce(ByteArray::plus)
        val saida = ByteArrayOutputStream()
        POIFSFileSystem().use {
            // Zero bytes after the last EOF pad the stream to 4096.
            it.createDocument(fluxo.copyOf(maxOf(4096, fluxo.size)).inputStream(), "Workbook")
            it.writeFilesystem(saida)
        }
        return saida.toByteArray()
    }

    private fun label(linha: Int, col: Int, texto: String) = reg(0x0204) { s(linha, col, 0); texto(texto) }

    /**
     * Writes the type and a zero length, runs the body, patches the length at offset 2 to position
     * minus 4, and returns just the written bytes. A body over 508 bytes would overflow the
     * buffer.
     */
    private fun reg(tipo: Int, corpo: ByteBuffer.() -> Unit = {}): ByteArray {
        val b = ByteBuffer.allocate(512).order(ByteOrder.LITTLE_ENDIAN).putShort(tipo.toShort()).putShort(0)
        b.corpo()
        return b.putShort(2, (b.position() - 4).toShort()).array().copyOf(b.position())
    }

    /**
     * Each value is written as a 16-bit little-endian short.
     */
    private fun ByteBuffer.s(vararg v: Int) = v.forEach { putShort(it.toShort()) }

    private fun ByteBuffer.texto(t: String) {
        // Character count, an option byte of 0 for 8-bit text, then the Latin-1 bytes, one per
        // character.
        s(t.length); put(0); put(t.toByteArray(Charsets.ISO_8859_1))
    }
}
