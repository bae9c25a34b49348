package br.lanvotix.mounjarei.data

import android.content.Context
import br.lanvotix.mounjarei.body.BodyComposition
import java.io.File
import org.json.JSONArray
import org.json.JSONObject

/**
 * Histórico de medições em JSON (filesDir/medicoes.json), lido da mais
 * recente para a mais antiga.
 */
class MeasurementStore(context: Context) {

    private val file = File(context.filesDir, "medicoes.json")

    fun loadAll(): List<Measurement> {
        if (!file.exists()) return emptyList()
        // A record missing a required key is skipped. A malformed file yields an empty list, the
        // same as when no file exists, and is kept aside as medicoes.json.ilegivel, so the next
        // write doesn't replace it.
        return runCatching {
            val array = JSONArray(file.readText())
            (0 until array.length()).mapNotNull { runCatching { array.getJSONObject(it).toMeasurement() }.getOrNull() }
                .sortedByDescending { it.timestamp }
        }.onFailure { file.renameTo(File(file.path + ".ilegivel")) }.getOrDefault(emptyList())
    }

    /** Persiste a medição e devolve a lista atualizada (mais recente primeiro). */
    fun add(measurement: Measurement): List<Measurement> {
        val all = loadAll() + measurement
        writeAll(all)
        return all.sortedByDescending { it.timestamp }
    }

    /**
     * Funde leituras importadas por minuto. Qualquer leitura importada num
     * minuto já ocupado é ignorada. Retorna (incluídas, descartadas).
     */
    fun merge(novas: List<Measurement>): Pair<Int, Int> {
        val existing = loadAll().toMutableList()
        val usados = existing.map { it.timestamp / 60_000 }.toMutableSet()
        var incluidas = 0
        var descartadas = 0
        for (m in novas.sortedBy { it.timestamp }) {
            // Bucket is timestamp / 60_000, so 125_000 and 170_000 share bucket 2; input is sorted
            // ascending, so the earliest new reading in a minute is kept.
            if (usados.add(m.timestamp / 60_000)) {
                existing.add(m)
                incluidas++
            } else {
                descartadas++
            }
        }
        // When every reading was discarded, the file is left untouched.
        if (incluidas > 0) writeAll(existing)
        return incluidas to descartadas
    }

    /** Substitui uma medição existente pelo mesmo id (edição). Devolve a lista atualizada. */
    fun update(measurement: Measurement): List<Measurement> {
        // An unknown id leaves the list unchanged, but the file is still rewritten.
        val all = loadAll().map { if (it.id == measurement.id) measurement else it }
        writeAll(all)
        return all.sortedByDescending { it.timestamp }
    }

    /** Remove a medição com este [id] e devolve a lista atualizada. */
    fun delete(id: Long): List<Measurement> {
        // filterNot keeps loadAll's newest-first order, so no re-sort is needed.
        val all = loadAll().filterNot { it.id == id }
        writeAll(all)
        return all
    }

    /** True se a medição mais recente foi há menos de [withinMillis] e tem os mesmos dados. */
    fun isDuplicate(weightKg: Double, impedanceOhm: Float, withinMillis: Long = 60_000): Boolean {
        // Depends on loadAll returning newest first. Weight and impedance must match exactly; a
        // future timestamp gives a negative gap and still counts as recent.
        val last = loadAll().firstOrNull() ?: return false
        return System.currentTimeMillis() - last.timestamp < withinMillis &&
            last.weightKg == weightKg && last.impedanceOhm == impedanceOhm
    }

    private fun writeAll(all: List<Measurement>) {
        val array = JSONArray()
        // The file stores oldest first; loadAll re-sorts to newest first.
        all.sortedBy { it.timestamp }.forEach { array.put(it.toJson()) }
        file.writeText(array.toString())
    }
}

private fun Measurement.toJson(): JSONObject = JSONObject().apply {
    put("id", id)
    put("timestamp", timestamp)
    put("peso", weightKg)
    put("impedancia", impedanceOhm)
    // Optional fields are left out instead of being stored as null; the reader uses has() to tell
    // absence apart.
    if (doseMg != null) put("dose_mg", doseMg)
    if (note != null) put("nota", note)
    if (manual) put("manual", true)
    if (importado) put("importado", true)
    if (composition != null) put("composicao", composition.toJson())
}

/**
 * Impedance is read as a double and narrowed back to Float.
 */
private fun JSONObject.toMeasurement(): Measurement = Measurement(
    id = getLong("id"),
    timestamp = getLong("timestamp"),
    weightKg = getDouble("peso"),
    impedanceOhm = getDouble("impedancia").toFloat(),
    composition = optJSONObject("composicao")?.toComposition(),
    doseMg = if (has("dose_mg")) getDouble("dose_mg") else null,
    note = if (has("nota")) getString("nota") else null,
    manual = optBoolean("manual", false),
    importado = optBoolean("importado", false),
)

private fun BodyComposition.toJson(): JSONObject = JSONObject().apply {
    put("peso", weightKg)
    put("gordura_pct", bodyFatPercent)
    put("gordura_kg", fatMassKg)
    put("magra_kg", leanMassKg)
    put("magra_pct", leanMassPercent)
    put("musculo_esqueletico_kg", skeletalMuscleKg)
    put("agua_pct", waterPercent)
    put("mineral_osseo_kg", boneMineralKg)
    if (visceralFatRating != null) put("visceral", visceralFatRating)
    put("proteina_pct", proteinPercent)
    put("imc", bmi)
    put("tmb", bmr)
    put("idade_metabolica", metabolicAge)
    if (standardWeightKg != null) put("peso_padrao", standardWeightKg)
    if (weightControlKg != null) put("ajuste_peso", weightControlKg)
    if (fatControlKg != null) put("ajuste_gordura", fatControlKg)
    if (muscleControlKg != null) put("ajuste_musculo", muscleControlKg)
}

/**
 * Every key that toJson always writes is required here; a missing one throws.
 */
private fun JSONObject.toComposition(): BodyComposition = BodyComposition(
    weightKg = getDouble("peso"),
    bodyFatPercent = getDouble("gordura_pct"),
    fatMassKg = getDouble("gordura_kg"),
    leanMassKg = getDouble("magra_kg"),
    leanMassPercent = getDouble("magra_pct"),
    skeletalMuscleKg = getDouble("musculo_esqueletico_kg"),
    waterPercent = getDouble("agua_pct"),
    boneMineralKg = getDouble("mineral_osseo_kg"),
    visceralFatRating = if (has("visceral")) getDouble("visceral") else null,
    proteinPercent = getDouble("proteina_pct"),
    bmi = getDouble("imc"),
    bmr = getInt("tmb"),
    metabolicAge = getInt("idade_metabolica"),
    standardWeightKg = if (has("peso_padrao")) getDouble("peso_padrao") else null,
    weightControlKg = if (has("ajuste_peso")) getDouble("ajuste_peso") else null,
    fatControlKg = if (has("ajuste_gordura")) getDouble("ajuste_gordura") else null,
    muscleControlKg = if (has("ajuste_musculo")) getDouble("ajuste_musculo") else null,
)
