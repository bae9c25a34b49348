package br.lanvotix.balanca.core.okok

/**
 * Uma pesagem exportada do app da OKOK.
 */
data class PesagemOkok(
    /** Instante em milissegundos, montado no fuso passado a [HistoricoOkok.ler]. */
    val quando: Long,
    val pesoKg: Double,
    val gorduraPercent: Double,
    val gorduraKg: Double,
    val massaMagraKg: Double,
    val massaMagraPercent: Double,
    val musculoEsqueleticoKg: Double,
    val aguaPercent: Double,
    val mineralOsseoKg: Double,
    val proteinaPercent: Double,
    val imc: Double,
    val metabolismoBasal: Int,
    val idadeMetabolica: Int,
)
