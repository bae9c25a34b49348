@file:JvmName("ImportacaoOkokKt")

package br.lanvotix.mounjarei.data

import br.lanvotix.balanca.core.okok.PesagemOkok
import br.lanvotix.mounjarei.body.BodyComposition

/**
 * Converte a pesagem importada da balança OKOK num [Measurement] com a
 * composição corporal lida, marcado como importado.
 */
fun PesagemOkok.comoMedicao(): Measurement = Measurement(
    timestamp = quando,
    quando = quando,
    peso = pesoKg,
    cintura = 0f,
    bodyComposition = BodyComposition(
        peso = pesoKg,
        gorduraPercent = gorduraPercent,
        gorduraKg = gorduraKg,
        massaMagraKg = massaMagraKg,
        massaMagraPercent = massaMagraPercent,
        musculoEsqueleticoKg = musculoEsqueleticoKg,
        aguaPercent = aguaPercent,
        mineralOsseoKg = mineralOsseoKg,
        null,
        proteinaPercent = proteinaPercent,
        imc = imc,
        metabolismoBasal = metabolismoBasal,
        idadeMetabolica = idadeMetabolica,
        null,
        null,
        null,
        null,
    ),
    importada = true,
)
