/*
 * Stand-in for the scale maker's native body-composition library (a JNI library that can't be had
 * here). Only the members that BodyCompositionCalculator calls exist. It computes the composition
 * from sex, age, height, weight and impedance with published bioimpedance equations:
 * fat-free mass and body water from Sun et al. (2003), skeletal muscle from Janssen et al. (2000),
 * basal metabolism from Katch-McArdle, metabolic age from Mifflin-St Jeor; bone mineral is taken
 * as 4 % of the fat-free mass. Input it can't measure gives a non-zero result and no data.
 */
package chipsea.bias.v235

object CSBiasAPI {

    /** Resposta do cálculo: [result] 0 = medição válida; [data] só quando válida. */
    class Resposta(val result: Int, val data: Dados?)

    /** Percentuais de 0 a 100, massas em kg, BMR em kcal/dia. */
    class Dados(
        val BFP: Double,
        val SLM: Double,
        val SMM: Double,
        val BWP: Double,
        val BMC: Double,
        val VFR: Double?,
        val PP: Double,
        val BMI: Double,
        val BMR: Double,
        val MA: Int,
        val SBW: Double?,
        val WC: Double?,
        val FC: Double?,
        val MC: Double?,
    )

    /**
     * [sex] 1 masculino / 0 feminino, [age] anos, [heightCm] cm, [weight] centésimos de kg,
     * [impedance] décimos de ohm.
     */
    @JvmStatic
    fun cs_bias_v235(sex: Int, age: Int, heightCm: Int, weight: Int, impedance: Int): Resposta? {
        val w = weight / 100.0
        val r = impedance / 10.0
        val h = heightCm.toDouble()
        if (sex !in 0..1 || age !in 6..99 || h !in 90.0..230.0 || w !in 10.0..250.0 || r !in 150.0..1500.0) {
            return Resposta(1, null)
        }
        val homem = sex == 1
        val indice = h * h / r
        val livreDeGordura = if (homem) -10.68 + 0.65 * indice + 0.26 * w + 0.02 * r
                             else -9.53 + 0.69 * indice + 0.17 * w + 0.02 * r
        if (livreDeGordura <= 0 || livreDeGordura >= w) return Resposta(2, null)
        val agua = if (homem) 1.203 + 0.449 * indice + 0.176 * w else 3.747 + 0.450 * indice + 0.113 * w
        val musculo = 0.401 * indice + 3.825 * sex - 0.071 * age + 5.102
        val osso = 0.04 * livreDeGordura
        val bmr = 370 + 21.6 * livreDeGordura
        // Idade em que a equação de Mifflin-St Jeor dá o mesmo metabolismo.
        val idadeMetabolica = ((10 * w + 6.25 * h + (if (homem) 5 else -161) - bmr) / 5).toInt().coerceIn(18, 99)
        val pesoPadrao = 22.0 * (h / 100) * (h / 100)
        return Resposta(
            0,
            Dados(
                BFP = (w - livreDeGordura) / w * 100,
                SLM = livreDeGordura - osso,
                SMM = musculo,
                BWP = agua / w * 100,
                BMC = osso,
                VFR = null,
                PP = (livreDeGordura - agua - osso) / w * 100,
                BMI = w / ((h / 100) * (h / 100)),
                BMR = bmr,
                MA = idadeMetabolica,
                SBW = pesoPadrao,
                WC = pesoPadrao - w,
                FC = null,
                MC = null,
            ),
        )
    }
}
