package br.lanvotix.mounjarei.data

import android.content.Context
import java.io.File
import org.json.JSONArray

// Persiste registros de medida simples: lista ordenada por data,
// reescrita completa a cada gravação.

class MedidaStore(context: Context) {

    private val file = File(context.filesDir, "medidas.json")

    fun loadAll(): List<Medida> {
        if (!file.exists()) return emptyList()
        return try {
            val arr = JSONArray(file.readText())
            (0 until arr.length())
                .mapNotNull { runCatching { arr.getJSONObject(it).toMedida() }.getOrNull() }
                .sortedByDescending { it.timestamp }
        } catch (e: Throwable) {
            // A bad record is skipped above. A file that can't be read at all yields an empty
            // list and is kept aside as medidas.json.ilegivel, so the next write doesn't replace it.
            file.renameTo(File(file.path + ".ilegivel"))
            emptyList()
        }
    }

    fun add(medida: Medida): List<Medida> = gravar(loadAll() + medida)

    fun update(medida: Medida): List<Medida> {
        // Replaces every entry with that id; an unknown id changes nothing.
        val todas = loadAll().map { if (it.id == medida.id) medida else it }
        return gravar(todas)
    }

    fun delete(id: Long): List<Medida> = gravar(loadAll().filter { it.id != id })

    private fun gravar(todas: List<Medida>): List<Medida> {
        val arr = JSONArray()
        // The file holds oldest first; the return is newest first, matching loadAll.
        todas.sortedBy { it.timestamp }.forEach { arr.put(it.toJson()) }
        file.writeText(arr.toString())
        return todas.sortedByDescending { it.timestamp }
    }
}
