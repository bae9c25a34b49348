package br.lanvotix.mounjarei.data

/**
 * intervaloPadrao is 0 for DUAS_POR_SEMANA and PERSONALIZADA. PlanoDose.intervaloEfetivo replaces
 * that 0 with 1 or with intervaloDias.
 */
enum class Recorrencia(val rotulo: String, val intervaloPadrao: Int) {
    /** Uma aplicação por semana — em um mesmo dia da semana. */
    SEMANAL("1× por semana", 7),

    /** Duas aplicações por semana — em dois dias da semana. */
    DUAS_POR_SEMANA("2× por semana", 0),

    /** A cada duas semanas — um intervalo fixo de 15 dias. */
    QUINZENAL("A cada 15 dias", 15),

    /** Uma aplicação por mês. */
    MENSAL("1× por mês", 30),

    /** Qualquer intervalo, de 1 a 180 dias. [PlanoDose.intervaloDias] guarda quantos. */
    PERSONALIZADA("A cada tantos dias", 0);

    /** Por dia da semana, e não por intervalo fixo em dias. */
    val porDiaDaSemana: Boolean
        get() = this == SEMANAL || this == DUAS_POR_SEMANA

}
