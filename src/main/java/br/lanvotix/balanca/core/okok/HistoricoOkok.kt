package br.lanvotix.balanca.core.okok

import java.util.Calendar
import java.util.TimeZone

/**
 * Lê o "xls" que o app da OKOK exporta.
 *
 * Uma linha por pesagem.
 */
object HistoricoOkok {

    /** Primeira linha de pesagem; a linha [LINHA_INTERVALO] traz o período exportado. */
    private const val PRIMEIRA_LINHA = 4
    private const val LINHA_INTERVALO = 2

    private const val COL_DATA = 0
    private const val COL_HORA = 1
    private const val COL_PESO = 2
    private const val COL_IMC = 3
    private const val COL_GORDURA_PCT = 5
    private const val COL_GORDURA_KG = 6
    private const val COL_PROTEINA_PCT = 11
    private const val COL_MAGRA_PCT = 12
    private const val COL_MAGRA_KG = 13
    private const val COL_AGUA_PCT = 14
    private const val COL_METABOLISMO = 16
    private const val COL_OSSOS_KG = 17
    private const val COL_MUSCULO_ESQ_KG = 19
    private const val COL_IDADE_METABOLICA = 20

    // Data no formato aaaa-mm-dd
    private val DATA_COMPLETA = Regex("""(\d{4})-(\d{2})-(\d{2})""")

    fun ler(bytes: ByteArray, fuso: TimeZone = TimeZone.getDefault()): List<PesagemOkok> {
        // Any read failure becomes ArquivoOkokInvalido, keeping the inner message when there is
        // one.
        val planilha = try {
            PlanilhaXls.ler(bytes)
        } catch (e: Exception) {
            throw ArquivoOkokInvalido(
                e.message ?: "Não consegui abrir o arquivo. Ele veio do app da OKOK?",
            )
        }

        // O intervalo tem sempre o ano inicial e o ano final: sai daí o ano certo
        // para cada linha, porque a célula de data não traz o ano.
        val datasDoIntervalo = DATA_COMPLETA.findAll(planilha.texto(LINHA_INTERVALO, 0)).toList()
        // Needs exactly the start and end dates. Anything else means the wrong file or a changed
        // header.
        if (datasDoIntervalo.size != 2) {
            throw ArquivoOkokInvalido(
                "Não achei o período no cabeçalho. Exporte de novo pelo app da OKOK, " +
                    "em Exportação de dados → Excel.",
            )
        }
        val (anoInicial, mesInicial, diaInicial) =
            datasDoIntervalo[0].destructured.let { (a, m, d) -> Triple(a.toInt(), m.toInt(), d.toInt()) }
        val anoFinal = datasDoIntervalo[1].groupValues[1].toInt()

        // Viradas contadas de cima para baixo, a partir do ano final: cada vez que
        // mês/dia sobe em relação à linha anterior, o ano diminui.
        val anosPorLinha = mutableListOf<Pair<Triple<Int, Int, Int>, Int>>()
        var anoCorrente = anoFinal
        var ultimaData: Pair<Int, Int>? = null
        // Rows run newest to oldest, so the year starts at the end year and only ever decreases.
        for (linha in PRIMEIRA_LINHA until planilha.linhas) {
            val data = planilha.texto(linha, COL_DATA).trim()
            val hora = planilha.texto(linha, COL_HORA).trim()
            if (data.isEmpty()) continue
            val partesData = data.split("-").mapNotNull { it.trim().toIntOrNull() }
            val partesHora = hora.split(":").mapNotNull { it.trim().toIntOrNull() }
            // Rows without month-day and hour:minute get no year and don't count as the previous
            // date for rollover.
            if (partesData.size != 2 || partesHora.size < 2) continue
            val (mes, dia) = partesData
            // A row dated 12-28 right after 01-03 drops the year by one.
            anoCorrente = anoDaLinha(mes, dia, ultimaData, anoCorrente)
            ultimaData = mes to dia
            anosPorLinha.add(Triple(anoCorrente, mes, dia) to linha)
        }

        if (anosPorLinha.isEmpty()) {
            throw ArquivoOkokInvalido("O arquivo não tem nenhuma pesagem.")
        }

        // A última linha (a pesagem mais velha) tem que cair na data inicial do
        // cabeçalho.
        val ultimaPesagem = anosPorLinha.last().first
        // A gap of a year or more with no rollover in month-day can't be seen row by row. Matching
        // the oldest row to the header start catches that miscount.
        if (ultimaPesagem != Triple(anoInicial, mesInicial, diaInicial)) {
            throw ArquivoOkokInvalido(
                "As datas do arquivo não fecham com o período do cabeçalho. " +
                    "Exporte de novo, escolhendo o período \"Tudo\".",
            )
        }

        val pesagens = mutableListOf<PesagemOkok>()
        for (linhaInfo in anosPorLinha) {
            val (ano, mes, dia) = linhaInfo.first
            val linha = linhaInfo.second

            val horaS = planilha.texto(linha, COL_HORA).trim()
            val (hora, minuto) = horaS.split(":").mapNotNull { it.trim().toIntOrNull() }

            pesagens += PesagemOkok(
                quando = momento(fuso, ano, mes, dia, hora, minuto),
                pesoKg = planilha.lerNumero(linha, COL_PESO),
                gorduraPercent = planilha.lerNumero(linha, COL_GORDURA_PCT),
                gorduraKg = planilha.lerNumero(linha, COL_GORDURA_KG),
                massaMagraKg = planilha.lerNumero(linha, COL_MAGRA_KG),
                massaMagraPercent = planilha.lerNumero(linha, COL_MAGRA_PCT),
                musculoEsqueleticoKg = planilha.lerNumero(linha, COL_MUSCULO_ESQ_KG),
                aguaPercent = planilha.lerNumero(linha, COL_AGUA_PCT),
                mineralOsseoKg = planilha.lerNumero(linha, COL_OSSOS_KG),
                proteinaPercent = planilha.lerNumero(linha, COL_PROTEINA_PCT),
                imc = planilha.lerNumero(linha, COL_IMC),
                metabolismoBasal = planilha.lerNumero(linha, COL_METABOLISMO).toInt(),
                idadeMetabolica = planilha.lerNumero(linha, COL_IDADE_METABOLICA).toInt(),
            )
        }
        // Rows were read newest first, so this returns them oldest first.
        return pesagens.sortedBy { it.quando }
    }

    /** Célula sem número vira 0.0. */
    private fun PlanilhaXls.lerNumero(linha: Int, coluna: Int): Double =
        numero(linha, coluna) ?: 0.0

    /**
     * As linhas vêm da mais nova para a mais velha, então se mês/dia sobe em
     * relação à linha anterior, a linha é do ano de antes.
     */
    internal fun anoDaLinha(
        mes: Int,
        dia: Int,
        anterior: Pair<Int, Int>?,
        anoCorrente: Int,
    ): Int {
        // The first valid row keeps the end year.
        if (anterior == null) return anoCorrente
        val (mesUltimo, diaUltimo) = anterior
        // An equal month-day keeps the year, so several weighings on one day stay together.
        val voltouNoTempo =
            mes > mesUltimo || (mes == mesUltimo && dia > diaUltimo)
        return if (voltouNoTempo) anoCorrente - 1 else anoCorrente
    }

    private fun momento(fuso: TimeZone, ano: Int, mes: Int, dia: Int, hora: Int, min: Int): Long =
        Calendar.getInstance(fuso).apply {
            // Without clear(), the milliseconds of the current time would stay in the result.
            clear()
            set(ano, mes - 1, dia, hora, min, 0)
        }.timeInMillis
}
