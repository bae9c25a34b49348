package br.lanvotix.mounjarei.body

import chipsea.bias.v235.CSBiasAPI
import com.example.jnipack.Myndk

/**
 * Aplica o algoritmo de bioimpedância [CSBiasAPI] sobre a medição crua (impedância + peso)
 * junto de sexo/idade/altura.
 */
object BodyCompositionCalculator {

    /** A biblioteca do algoritmo está funcionando neste aparelho/versão. */
    val disponivel: Boolean by lazy {
        // Uma medição de teste só pra ver se o motor de cálculo responde; qualquer falha
        // (inclusive da JNI nativa) conta como indisponível.
        runCatching {
            // Probe input in the units calculate() sends: 7000 is 70.00 kg and 5000 is 500.0 ohm.
            // Only a non-null reply is checked.
            CSBiasAPI.cs_bias_v235(
                Sex.MASCULINO.code, 30, 170, 7000, 5000
            ) != null
        }.getOrDefault(false)
    }

    /** Calcula a composição completa, ou null se faltar dado ou a biblioteca não responder. */
    fun calculate(person: Person, weightKg: Double, impedanceOhm: Float): BodyComposition? {
        if (weightKg <= 0.0 || impedanceOhm <= 0f) return null
        // The lazy probe runs once per process, so after a failed probe every call returns null
        // with no retry.
        if (!disponivel) return null

        // toInt drops finer fractions, so 72.5 kg becomes 7250 and 512.0 ohm becomes 5120.
        val resp = CSBiasAPI.cs_bias_v235(
            person.sex.code,
            person.ageYears,
            person.heightCm,
            (weightKg * 100).toInt(),      // peso em centésimos de kg
            (impedanceOhm * 10).toInt()    // impedância em décimos de ohm
        ) ?: return null

        // result == 0 → medição válida. Qualquer outro → invalida.
        if (resp.result != 0) return null
        val d = resp.data ?: return null

        // Fat mass comes from the percentage, so 80 kg at 25% gives 20 kg. A lean mass of 60 kg at
        // 80 kg gives 75%.
        return BodyComposition(
            weightKg = weightKg,
            bodyFatPercent = d.BFP,
            fatMassKg = weightKg * d.BFP / 100.0,
            leanMassKg = d.SLM,
            leanMassPercent = if (weightKg > 0) d.SLM / weightKg * 100.0 else 0.0,
            skeletalMuscleKg = d.SMM,
            waterPercent = d.BWP,
            boneMineralKg = d.BMC,
            visceralFatRating = d.VFR,
            proteinPercent = d.PP,
            bmi = d.BMI,
            bmr = d.BMR.toInt(),
            metabolicAge = d.MA,
            standardWeightKg = d.SBW,
            weightControlKg = d.WC,
            fatControlKg = d.FC,
            muscleControlKg = d.MC
        )
    }

    /**
     * Versão do algoritmo, lida da JNI (`Myndk.getAlgVersion()`) em runtime.
     * Devolve "desconhecida" se a leitura falhar.
     */
    fun algorithmVersion(): String =
        runCatching { Myndk.getAlgVersion() }.getOrDefault("desconhecida")
}
