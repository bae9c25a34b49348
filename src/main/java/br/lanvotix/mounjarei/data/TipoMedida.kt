package br.lanvotix.mounjarei.data

/**
 * Os perímetros medidos com fita, cada um com rótulo, se é bom que caia e como medir.
 */
enum class TipoMedida(
    val rotulo: String,
    val bomSeCair: Boolean,
    val comoMedir: String,
) {
    /**
     * bomSeCair is true only for waist and hip. A drop in chest, arm or thigh is not counted as
     * good.
     */
    CINTURA(
        "Cintura",
        bomSeCair = true,
        comoMedir = "No meio do caminho entre a última costela e o osso do quadril, " +
            "em pé e no fim de uma expiração normal.",
    ),
    QUADRIL(
        "Quadril",
        bomSeCair = true,
        comoMedir = "Na parte mais larga dos glúteos, com os pés juntos.",
    ),
    PEITORAL(
        "Peitoral",
        bomSeCair = false,
        comoMedir = "Na linha dos mamilos, com os braços soltos ao lado do corpo.",
    ),
    BRACO(
        "Braço",
        bomSeCair = false,
        comoMedir = "No meio do braço, entre o ombro e o cotovelo, com o braço relaxado " +
            "para baixo — sem contrair.",
    ),
    COXA(
        "Coxa",
        bomSeCair = false,
        comoMedir = "No meio da coxa, entre a virilha e a borda de cima do joelho, " +
            "com o peso nas duas pernas.",
    ),
    ;

    /** O valor desta medida em [medida], ou null se não foi medida. */
    fun de(medida: Medida): Double? = when (this) {
        CINTURA -> medida.cinturaCm
        QUADRIL -> medida.quadrilCm
        PEITORAL -> medida.peitoralCm
        BRACO -> medida.bracoCm
        COXA -> medida.coxaCm
    }

}
