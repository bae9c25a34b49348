package br.lanvotix.balanca.core.okok

import java.io.ByteArrayOutputStream

/**
 * Leitor mínimo do formato antigo do Excel (.xls, BIFF8).
 *
 * Abre o contêiner composto (OLE), acha o fluxo do Workbook e lê as células
 * da primeira aba. Um fim incompleto não é erro: [ler] devolve o que
 * conseguiu ler até ali.
 */
class PlanilhaXls private constructor(
    private val celulas: Map<Long, Celula>,
    /** Índice da última linha que recebeu célula + 1 (0 se não há nenhuma). */
    val linhas: Int,
) {
    sealed interface Celula {
        data class Texto(val valor: String) : Celula
        data class Numero(val valor: Double) : Celula
    }

    /** Celula como texto (numero volta sem casa decimal desnecessaria). Vazio se nao tem. */
    fun texto(linha: Int, coluna: Int): String = when (val c = celula(linha, coluna)) {
        is Celula.Texto -> c.valor
        is Celula.Numero -> formatarNumero(c.valor)
        null -> ""
    }

    /** Celula como numero, se der pra virar numero; null se vazia ou texto que nao e numero. */
    fun numero(linha: Int, coluna: Int): Double? = when (val c = celula(linha, coluna)) {
        is Celula.Numero -> c.valor
        is Celula.Texto -> c.valor.trim().replace(',', '.').toDoubleOrNull()
        null -> null
    }

    private fun celula(linha: Int, coluna: Int) = celulas[chave(linha, coluna)]

    companion object {
        /** Bytes iniciais que identificam um arquivo .xls (contêiner OLE). */
        private val ASSINATURA = byteArrayOf(
            0xD0.toByte(), 0xCF.toByte(), 0x11.toByte(), 0xE0.toByte(),
            0xA1.toByte(), 0xB1.toByte(), 0x1A.toByte(), 0xE1.toByte(),
        )

        fun ler(bytes: ByteArray): PlanilhaXls {
            return lerBiff(extrairWorkbook(bytes))
        }

        /** 469.0 -> "469", 12.5 -> "12.5". */
        private fun formatarNumero(v: Double): String =
            if (v == v.toLong().toDouble()) v.toLong().toString() else v.toString()

        /** Anda o contêiner composto (OLE) e devolve o fluxo do Workbook, que é o que traz as planilhas. */
        private fun extrairWorkbook(bytes: ByteArray): ByteArray {
            require(bytes.size > 512) { "Arquivo pequeno demais para ser um .xls" }
            for (k in ASSINATURA.indices) {
                require(bytes[k] == ASSINATURA[k]) { "Isto não é um arquivo .xls do Excel." }
            }

            val deslocamentoSetor = leShort(bytes, 0x1E)
            require(deslocamentoSetor == 9 || deslocamentoSetor == 12) { "Isto não é um arquivo .xls do Excel." }
            val setor = 1 shl deslocamentoSetor
            val primeiroSetorDiretorio = leInt(bytes, 0x30)

            // DIFAT + cadeia FAT (setores de 128 índices cada quando o setor é de 512 bytes).
            val difat = ArrayList<Int>()
            for (i in 0 until 109) {
                val id = leInt(bytes, 0x4C + i * 4)
                if (id < 0) break
                difat.add(id)
            }
            val fat = IntArray(difat.size * (setor / 4))
            var n = 0
            for (setorDifat in difat) {
                val inicioLong = (setorDifat.toLong() + 1) * setor
                if (inicioLong + setor > bytes.size) break
                val base = inicioLong.toInt()
                var off = 0
                while (off < setor && n < fat.size) {
                    fat[n++] = leInt(bytes, base + off)
                    off += 4
                }
            }

            fun lerCorrente(inicio: Int): ByteArray {
                val out = ByteArrayOutputStream()
                var sid = inicio
                var guarda = 0
                while (sid >= 0 && sid < fat.size && guarda++ < 100_000) {
                    val inicioSetor = (sid + 1) * setor
                    if (inicioSetor + setor > bytes.size) break
                    out.write(bytes, inicioSetor, setor)
                    sid = fat[sid]
                }
                return out.toByteArray()
            }

            val diretorio = lerCorrente(primeiroSetorDiretorio)
            var i = 0
            while (i + 128 <= diretorio.size) {
                val tamanhoNome = leShort(diretorio, i + 64)
                if (tamanhoNome in 2..64) {
                    // O tamanho do nome inclui o terminador de 2 bytes
                    val nome = String(diretorio, i, tamanhoNome - 2, Charsets.UTF_16LE)
                    if (nome == "Workbook" || nome == "Book") {
                        val inicio = leInt(diretorio, i + 116)
                        val tamanho = leInt(diretorio, i + 120)
                        val corrente = lerCorrente(inicio)
                        return corrente.copyOf(minOf(tamanho, corrente.size))
                    }
                }
                i += 128
            }
            throw IllegalArgumentException("Não achei a planilha dentro do arquivo.")
        }

        /** Lê o fluxo BIFF8 e monta as células da primeira aba. */
        private fun lerBiff(fluxo: ByteArray): PlanilhaXls {
            val celulas = HashMap<Long, Celula>()
            val sst = ArrayList<String>()
            var maxLinha = -1
            var folha = 0
            var i = 0
            while (i + 4 <= fluxo.size) {
                val tipo = leShort(fluxo, i)
                val tamanho = leShort(fluxo, i + 2)
                val inicio = i + 4
                if (inicio + tamanho > fluxo.size) break // arquivo truncado
                when (tipo) {
                    BOF -> folha++                       // o primeiro BOF é o do workbook, o segundo o da primeira aba
                    EOF -> if (folha >= 2) break         // terminou a primeira aba

                    SST -> lerTabelaDeTextos(fluxo, inicio, tamanho, sst)

                    LABELSST -> {
                        val linha = leShort(fluxo, inicio)
                        val col = leShort(fluxo, inicio + 2)
                        val indice = leInt(fluxo, inicio + 6)
                        if (indice in sst.indices) {
                            celulas[chave(linha, col)] = Celula.Texto(sst[indice])
                            if (linha > maxLinha) maxLinha = linha
                        }
                    }

                    NUMBER -> {
                        val linha = leShort(fluxo, inicio)
                        val col = leShort(fluxo, inicio + 2)
                        val valor = java.lang.Double.longBitsToDouble(leLong(fluxo, inicio + 6))
                        celulas[chave(linha, col)] = Celula.Numero(valor)
                        if (linha > maxLinha) maxLinha = linha
                    }

                    RK -> {
                        val linha = leShort(fluxo, inicio)
                        val col = leShort(fluxo, inicio + 2)
                        celulas[chave(linha, col)] = Celula.Numero(decodificarRk(leInt(fluxo, inicio + 6)))
                        if (linha > maxLinha) maxLinha = linha
                    }

                    MULRK -> {
                        // [linha(2)] [col primeira(2)] [pares (xf 2 + rk 4)...] [col ultima(2)]
                        val linha = leShort(fluxo, inicio)
                        var col = leShort(fluxo, inicio + 2)
                        var p = inicio + 4
                        val fim = inicio + tamanho - 2
                        while (p + 6 <= fim) {
                            celulas[chave(linha, col)] = Celula.Numero(decodificarRk(leInt(fluxo, p + 2)))
                            col++
                            p += 6
                        }
                        if (linha > maxLinha) maxLinha = linha
                    }

                    LABEL -> {
                        val linha = leShort(fluxo, inicio)
                        val col = leShort(fluxo, inicio + 2)
                        val texto = lerTextoUnicode(fluxo, inicio + 6).first
                        celulas[chave(linha, col)] = Celula.Texto(texto)
                        if (linha > maxLinha) maxLinha = linha
                    }
                }
                i = inicio + tamanho
            }
            return PlanilhaXls(celulas, maxLinha + 1)
        }

        /**
         * Registro SST: tabela única de textos, que as células LABELSST referenciam pelo índice.
         * Quando a tabela passa do tamanho do registro, ela segue num registro CONTINUE.
         */
        private fun lerTabelaDeTextos(fluxo: ByteArray, inicio: Int, tamanho: Int, sst: MutableList<String>) {
            val total = leInt(fluxo, inicio + 4)
            // [inicio] totalStrings(4) uniques(4) [depois] textos...
            var p = inicio + 8
            var fimDoCorpo = inicio + tamanho
            var lidos = 0
            while (lidos < total && p < fluxo.size) {
                // Passou do fim do registro: a tabela segue num CONTINUE.
                if (p >= fimDoCorpo) {
                    if (leShort(fluxo, p) != CONTINUE) break
                    fimDoCorpo = p + 4 + leShort(fluxo, p + 2)
                    p += 4
                }
                val texto = lerTextoUnicode(fluxo, p, fimDoCorpo)
                sst.add(texto.first)
                p = texto.second
                // O texto seguiu em CONTINUE: o corpo agora termina no fim do último deles.
                while (p > fimDoCorpo && leShort(fluxo, fimDoCorpo) == CONTINUE) fimDoCorpo += 4 + leShort(fluxo, fimDoCorpo + 2)
                lidos++
            }
        }

        /**
         * Texto Unicode do BIFF8: [quantidade(2)] [flags(1)] [execuções(2)?] [tamanho estendido(4)?] [caracteres].
         * Devolve o texto e a posição logo depois dele.
         */
        private fun lerTextoUnicode(fluxo: ByteArray, inicio: Int, fim: Int = fluxo.size): Pair<String, Int> {
            val quantidade = leShort(fluxo, inicio)
            val flags = fluxo[inicio + 2].toInt() and 0xFF
            var p = inicio + 3
            var compacto = flags and 0x01 == 0
            val extendido = flags and 0x04 != 0
            val execucoes = if (flags and 0x08 != 0) {
                val n = leShort(fluxo, p); p += 2; n
            } else 0
            val faixas = if (extendido) {
                val n = leInt(fluxo, p); p += 4; n
            } else 0

            val texto = StringBuilder(quantidade)
            var restantes = quantidade
            var fimDoRegistro = fim
            while (restantes > 0 && p < fluxo.size) {
                if (p >= fimDoRegistro) {
                    // Texto quebrado: só segue se o próximo registro for um CONTINUE
                    if (p + 4 > fluxo.size || leShort(fluxo, p) != CONTINUE) break
                    compacto = (fluxo[p + 4].toInt() and 0x01) == 0
                    fimDoRegistro = p + 4 + leShort(fluxo, p + 2)
                    p += 5 // CONTINUE + o byte de flags que repete do começo deste mesmo campo
                }
                if (!compacto) {
                    if (p + 2 > fluxo.size) break
                    texto.append(((fluxo[p].toInt() and 0xFF) or ((fluxo[p + 1].toInt() and 0xFF) shl 8)).toChar())
                    p += 2
                } else {
                    texto.append((fluxo[p].toInt() and 0xFF).toChar())
                    p += 1
                }
                restantes--
            }
            p += execucoes * 4 + faixas
            return texto.toString() to p
        }

        /** RK: número que o Excel guarda compactado num inteiro de 4 bytes. */
        internal fun decodificarRk(rk: Int): Double {
            val multiplicado100 = rk and 0x01 != 0
            val valor = if (rk and 0x02 != 0) {
                (rk shr 2).toDouble()                // inteiro assinado
            } else {
                val parteAlta = rk and 0xFFFFFFFC.toInt()
                java.lang.Double.longBitsToDouble((parteAlta.toLong() and 0xFFFFFFFFL) shl 32)
            }
            return if (multiplicado100) valor / 100.0 else valor
        }

        private fun leShort(b: ByteArray, i: Int) = (b[i].toInt() and 0xFF) or ((b[i + 1].toInt() and 0xFF) shl 8)
        private fun leInt(b: ByteArray, i: Int) = (b[i].toInt() and 0xFF) or
            ((b[i + 1].toInt() and 0xFF) shl 8) or
            ((b[i + 2].toInt() and 0xFF) shl 16) or
            ((b[i + 3].toInt() and 0xFF) shl 24)
        private fun leLong(b: ByteArray, i: Int) =
            (leInt(b, i).toLong() and 0xFFFFFFFFL) or ((leInt(b, i + 4).toLong() and 0xFFFFFFFFL) shl 32)

        private fun chave(linha: Int, coluna: Int): Long = (linha.toLong() shl 32) or coluna.toLong()

        // Códigos dos registros que este arquivo mexe.
        private const val BOF = 0x0809
        private const val EOF = 0x000A
        private const val SST = 0x00FC
        private const val LABELSST = 0x00FD
        private const val NUMBER = 0x0203
        private const val RK = 0x027E
        private const val MULRK = 0x00BD
        private const val LABEL = 0x0204
        private const val CONTINUE = 0x003C
    }
}
