/*
 * Converts an Aplicacao to and from a JSONObject, storing the dose under "dose_mg" and local and
 * lado as enum names. Null optional fields are left out on writing. On reading, absent or blank
 * strings come back as null.
 */
package br.lanvotix.mounjarei.data

import org.json.JSONObject

internal fun Aplicacao.toJson(): JSONObject = JSONObject().apply {
    put("id", id)
    put("timestamp", timestamp)
    put("dose_mg", doseMg)
    marca?.let { put("marca", it) }
    lote?.let { put("lote", it) }
    validade?.let { put("validade", it) }
    local?.let { put("local", it.name) }
    lado?.let { put("lado", it.name) }
    nota?.let { put("nota", it) }
}

/**
 * A missing id, timestamp or dose_mg makes getLong or getDouble throw, and AplicacaoStore then
 * skips that entry. A local or lado name that matches no current entry reads as null instead of
 * failing.
 */
internal fun JSONObject.toAplicacao(): Aplicacao = Aplicacao(
    id = getLong("id"),
    timestamp = getLong("timestamp"),
    doseMg = getDouble("dose_mg"),
    marca = optString("marca").takeIf { it.isNotBlank() },
    lote = optString("lote").takeIf { it.isNotBlank() },
    validade = if (has("validade")) getLong("validade") else null,
    local = optString("local").takeIf { it.isNotBlank() }
        ?.let { n -> LocalAplicacao.entries.firstOrNull { it.name == n } },
    lado = optString("lado").takeIf { it.isNotBlank() }
        ?.let { n -> LadoAplicacao.entries.firstOrNull { it.name == n } },
    nota = optString("nota").takeIf { it.isNotBlank() },
)
