package br.lanvotix.mounjarei.data

/** Forma do gráfico: barras ou linhas. */
enum class TipoGrafico {
    /**
     * Declaration order sets each entry's ordinal and its position in entries.
     */
    BARRAS,
    LINHAS,
}
