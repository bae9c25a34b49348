package br.lanvotix.mounjarei.data

/** Escolha de tema do usuário. */
enum class Aparencia(val rotulo: String) {
    /**
     * Each option carries the label shown to the user.
     */
    SISTEMA("Sistema"), CLARO("Claro"), ESCURO("Escuro"),
}
