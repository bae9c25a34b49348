package br.lanvotix.mounjarei.ui

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import kotlin.math.abs

// Formatação pt-BR, datas absolutas (padrão brasileiro, DD/MM/AAAA).

private val ptBR: Locale = Locale("pt", "BR")

private const val DIA_MS = 24L * 60 * 60 * 1000

/** Número com a quantidade de decimais dada (padrão 1). */
fun Double.fmt(decimals: Int = 1): String = "%.${decimals}f".format(ptBR, this)
fun Float.fmt(decimals: Int = 1): String = "%.${decimals}f".format(ptBR, this)

/** Variação com sinal em pt-BR: +2,3 / −1,5 / 0,0 (zero sem sinal). */
fun Double.fmtSigned(decimals: Int = 1): String {
    // The sign is added by hand to the absolute value and uses the U+2212 minus, not a hyphen:
    // -1.5 gives "−1,5".
    val body = "%.${decimals}f".format(ptBR, abs(this))
    return when {
        this > 0 -> "+$body"
        this < 0 -> "−$body"
        else -> body
    }
}
/**
 * A new SimpleDateFormat on each call, since one instance must not be shared across threads.
 */
fun Long.asDateTime(): String =
    SimpleDateFormat("dd/MM/yyyy 'às' HH:mm", ptBR).format(Date(this))

fun Long.asShortDate(): String =
    SimpleDateFormat("dd/MM/yy", ptBR).format(Date(this))

fun Long.asDayMonth(): String =
    SimpleDateFormat("dd/MM", ptBR).format(Date(this))

fun Long.asTime(): String =
    SimpleDateFormat("HH:mm", ptBR).format(Date(this))

/** "Sexta-feira, 30 de maio" — data por extenso. */
fun Long.asWeekdayLong(): String =
    SimpleDateFormat("EEEE, d 'de' MMMM", ptBR).format(Date(this)).replaceFirstChar { it.titlecase(ptBR) }

/** "30" — número do dia. */
fun Long.asDayNumber(): String = SimpleDateFormat("dd", ptBR).format(Date(this))

/** "mai" — mês curto em pt-BR (trim do "." de abreviação). */
fun Long.asMonthShort(): String =
    SimpleDateFormat("MMM", ptBR).format(Date(this)).trimEnd('.')

/** O instante cai no dia de hoje? */
fun Long.isToday(): Boolean {
    // Both calendars use the device's default time zone, so "today" follows the phone's clock.
    val hoje = java.util.Calendar.getInstance()
    val ref = java.util.Calendar.getInstance().apply { timeInMillis = this@isToday }
    return hoje.get(java.util.Calendar.YEAR) == ref.get(java.util.Calendar.YEAR) &&
        hoje.get(java.util.Calendar.DAY_OF_YEAR) == ref.get(java.util.Calendar.DAY_OF_YEAR)
}

/** Carimbo "quando" da aplicação: hoje → "Hoje, HH:mm", senão a data completa. */
fun Long.asWhen(): String = if (isToday()) "Hoje, ${this.asTime()}" else this.asDateTime()

/**
 * Dose em mg com vírgula e sem ",0" à toa: 2.5 → "2,5", 2.0 → "2".
 */
fun Double.doseFmt(): String = "%.1f".format(ptBR, this).removeSuffix(",0")

/** Nome do dia da semana, por extenso (ex.: "domingo"). */
fun diaDaSemanaNome(dia: Int): String = when (dia) {
    // Any value other than SUNDAY to FRIDAY, including an invalid one, falls through to "sábado".
    java.util.Calendar.SUNDAY -> "domingo"
    java.util.Calendar.MONDAY -> "segunda-feira"
    java.util.Calendar.TUESDAY -> "terça-feira"
    java.util.Calendar.WEDNESDAY -> "quarta-feira"
    java.util.Calendar.THURSDAY -> "quinta-feira"
    java.util.Calendar.FRIDAY -> "sexta-feira"
    else -> "sábado"
}

/** Dia da semana curto (Dom/Seg/…). */
fun diaDaSemanaCurto(dia: Int): String = when (dia) {
    // Same fallback as diaDaSemanaNome: any unmatched value gives "Sáb".
    java.util.Calendar.SUNDAY -> "Dom"
    java.util.Calendar.MONDAY -> "Seg"
    java.util.Calendar.TUESDAY -> "Ter"
    java.util.Calendar.WEDNESDAY -> "Qua"
    java.util.Calendar.THURSDAY -> "Qui"
    java.util.Calendar.FRIDAY -> "Sex"
    else -> "Sáb"
}

/** "07/2026" — mês/ano. */
fun Long.asMonthYear(): String = SimpleDateFormat("MM/yyyy", ptBR).format(Date(this))

/**
 * Local midnight of the given instant; diasAte compares these so times of day don't matter: today
 * 23:00 to tomorrow 01:00 is 1 day, not 0.
 */
private fun meiaNoite(millis: Long): Long = Calendar.getInstance().apply {
    timeInMillis = millis
    set(Calendar.HOUR_OF_DAY, 0); set(Calendar.MINUTE, 0)
    set(Calendar.SECOND, 0); set(Calendar.MILLISECOND, 0)
}.timeInMillis

/** Diferença em dias de calendário entre `quando` e `agora` (0 = hoje, 1 = amanhã, -1 = ontem). */
fun diasAte(quando: Long, agora: Long = System.currentTimeMillis()): Int =
    Math.round((meiaNoite(quando) - meiaNoite(agora)).toDouble() / DIA_MS).toInt()

/** "hoje" / "amanhã" / "ontem" / "em N dias" / "há N dias" — relativo ao agora. */
fun quandoRelativo(dias: Int): String = when {
    // Expects a result of diasAte; values below -1 become "há N dias", e.g. -3 gives "há 3 dias".
    dias == 0 -> "hoje"
    dias == 1 -> "amanhã"
    dias == -1 -> "ontem"
    dias > 1 -> "em $dias dias"
    else -> "há ${-dias} dias"
}
