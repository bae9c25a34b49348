package br.lanvotix.mounjarei.data

import br.lanvotix.mounjarei.body.Sex

// Dados pessoais fixos do perfil: sexo, estatura e idade.
//
// A idade tem duas fontes, nessa ordem de preferência:
//
// 1. Data de nascimento (`nascimento`): com ela a idade é calculada
//    para qualquer data via idadeEm(data).
// 2. Idade digitada (`idadeInformada` + quando foi dita): usada
//    quando não há data de nascimento.
//
// Envelhecimento: na primeira opção a idade vira função do
// calendário via Calendar. Na segunda, cada ano desde a
// informação soma um. Sem nenhuma das duas, a idade é 0.
data class Perfil(
    val sexo: Sex,
    val alturaCm: Int,
    // Timestamp da data de nascimento. Null faz a idade ser
    // tratada como estimada.
    val nascimento: Long? = null,
    // Idade digitada, usada quando não há data de nascimento.
    val idadeInformada: Int? = null,
    // Momento em que a idade foi informada; sem ele a idade
    // informada fica fixa.
    val idadeInformadaEm: Long? = null,
) {
    // Verdadeiro quando não há data de nascimento.
    val idadeEstimada: Boolean get() = nascimento == null

    // Idade na data: pela data de nascimento quando existe; senão
    // a idade informada somando os anos decorridos desde a informação.
    // Sem nenhuma das duas, 0.
    fun idadeEm(quando: Long = System.currentTimeMillis()): Int {
        // A birth date wins even when a typed age also exists.
        nascimento?.let { return anosEntre(it, quando) }
        val informada = idadeInformada ?: return 0
        // Without the moment it was given, the typed age never grows.
        val desde = idadeInformadaEm ?: return informada
        // Keeps a moment later than quando from lowering the age. Example: 40 typed, two full
        // years later, gives 42.
        return informada + anosEntre(desde, quando).coerceAtLeast(0)
    }

    fun comoPessoa(quando: Long = System.currentTimeMillis()) =
        br.lanvotix.mounjarei.body.Person(sexo, idadeEm(quando), alturaCm)

    private fun anosEntre(de: Long, ate: Long): Int {
        val a = java.util.Calendar.getInstance().apply { timeInMillis = de }
        val b = java.util.Calendar.getInstance().apply { timeInMillis = ate }
        var idade = b.get(java.util.Calendar.YEAR) - a.get(java.util.Calendar.YEAR)
        // Not yet past the earlier date's month and day counts one year less. Example: 20 July to
        // 10 April five calendar years later gives 4.
        if (b.get(java.util.Calendar.MONTH) * 100 + b.get(java.util.Calendar.DAY_OF_MONTH) <
            a.get(java.util.Calendar.MONTH) * 100 + a.get(java.util.Calendar.DAY_OF_MONTH)) idade--
        return idade
    }

    companion object {
        // Faixa aceita para a idade.
        val IDADE_ACEITA = 10..120
    }
}
