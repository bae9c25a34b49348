/*
 * Converts a Medida to and from a JSONObject; id and timestamp are always written, while each
 * measurement key is written only when non-null and read back as null when absent.
 */
package br.lanvotix.mounjarei.data

import org.json.JSONObject

internal fun Medida.toJson(): JSONObject = JSONObject().apply {
    put("id", id)
    put("timestamp", timestamp)
    cinturaCm?.let { put("cintura_cm", it) }
    quadrilCm?.let { put("quadril_cm", it) }
    peitoralCm?.let { put("peitoral_cm", it) }
    bracoCm?.let { put("braco_cm", it) }
    coxaCm?.let { put("coxa_cm", it) }
}

/**
 * getLong throws when id or timestamp is missing, so such a record fails as a whole.
 */
internal fun JSONObject.toMedida(): Medida = Medida(
    id = getLong("id"),
    timestamp = getLong("timestamp"),
    cinturaCm = if (has("cintura_cm")) getDouble("cintura_cm") else null,
    quadrilCm = if (has("quadril_cm")) getDouble("quadril_cm") else null,
    peitoralCm = if (has("peitoral_cm")) getDouble("peitoral_cm") else null,
    bracoCm = if (has("braco_cm")) getDouble("braco_cm") else null,
    coxaCm = if (has("coxa_cm")) getDouble("coxa_cm") else null,
)
