package br.lanvotix.mounjarei.body

/** Sexo biológico, com o código que o algoritmo da balança usa. */
enum class Sex(val code: Int) {
    /**
     * These explicit codes are what the algorithm receives, so reordering the entries doesn't
     * change them.
     */
    MASCULINO(1),
    FEMININO(0),
}
