package br.lanvotix.mounjarei.data

import br.lanvotix.balanca.core.okok.PesagemOkok
import br.lanvotix.mounjarei.body.BodyComposition

/**
 * Converte a pesagem importada da balança OKOK num [Measurement] com a
 * composição corporal lida, marcado como importado.
 */
fun PesagemOkok.comoMedicao(): Measurement = Measurement(
    id = quando,
    timestamp = quando,
    weightKg = pesoKg,
    impedanceOhm = 0f,
    composition = BodyComposition(
        weightKg = pesoKg,
        bodyFatPercent = gorduraPercent,
        fatMassKg = gorduraKg,
        leanMassKg = massaMagraKg,
        leanMassPercent = massaMagraPercent,
        skeletalMuscleKg = musculoEsqueleticoKg,
        waterPercent = aguaPercent,
        boneMineralKg = mineralOsseoKg,
        visceralFatRating = null,
        proteinPercent = proteinaPercent,
        bmi = imc,
        bmr = metabolismoBasal,
        metabolicAge = idadeMetabolica,
        standardWeightKg = null,
        weightControlKg = null,
        fatControlKg = null,
        muscleControlKg = null,
    ),
    importado = true,
)
