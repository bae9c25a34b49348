package br.lanvotix.mounjarei.body

/**
 * Os números calculados a partir de uma pesagem, decompostos em peso, gordura,
 * músculo, água, ossos…
 *
 * Percentuais vão de 0 a 100. Os campos que o algoritmo pode não preencher
 * chegam como `null`.
 */
data class BodyComposition(
    val weightKg: Double,
    val bodyFatPercent: Double,
    val fatMassKg: Double,
    val leanMassKg: Double,      // peso sem gordura (massa magra total)
    val leanMassPercent: Double,
    val skeletalMuscleKg: Double,
    val waterPercent: Double,
    val boneMineralKg: Double,
    val visceralFatRating: Double?, // null = gordura visceral não calculada
    val proteinPercent: Double,
    val bmi: Double,
    val bmr: Int,                // taxa metabólica (kcal/dia)
    val metabolicAge: Int,
    val standardWeightKg: Double?, // peso-padrão (null = não calculado)
    val weightControlKg: Double?,  // null = campo não preenchido
    val fatControlKg: Double?,
    val muscleControlKg: Double?
)
