package br.lanvotix.mounjarei.ui

import br.lanvotix.mounjarei.data.Medida
import br.lanvotix.mounjarei.data.TipoMedida

/** Estado de medidas; a primeira da lista é tomada como a última registrada. */
data class MedidaUiState(
    val medidas: List<Medida> = emptyList(),
) {
    /**
     * Null when there are no measurements.
     */
    val ultima: Medida? get() = medidas.firstOrNull()

    /** Série cronológica (timestamp → valor) para um tipo; medidas sem esse valor ficam de fora. */
    fun serie(tipo: TipoMedida): List<Pair<Long, Double>> =
        medidas.sortedBy { it.timestamp }
            .mapNotNull { m -> tipo.de(m)?.let { m.timestamp to it } }

    /** Último valor e quanto mudou desde o primeiro registro desse tipo (null se só há um). */
    fun saldo(tipo: TipoMedida): Pair<Double, Double?>? {
        // The series is chronological, so first is the oldest and last the newest value.
        val s = serie(tipo)
        if (s.isEmpty()) return null
        // Newest minus oldest: 90.0 then 87.5 gives -2.5.
        val delta = if (s.size >= 2) s.last().second - s.first().second else null
        return s.last().second to delta
    }
}
