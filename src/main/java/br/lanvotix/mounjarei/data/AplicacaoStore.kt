package br.lanvotix.mounjarei.data

import android.content.Context
import org.json.JSONArray
import java.io.File

/**
 * Aplicações gravadas num arquivo JSON local. Leituras e retornos vêm
 * ordenados da mais recente para a mais antiga.
 */
class AplicacaoStore(context: Context) {
    private val file = File(context.filesDir, "aplicacoes.json")

    fun loadAll(): List<Aplicacao> {
        if (!file.exists()) return emptyList()
        // An entry missing a field is skipped. A malformed file reads as an empty list and is kept
        // aside as aplicacoes.json.ilegivel, so the next write doesn't replace it.
        return runCatching {
            val array = JSONArray(file.readText())
            (0 until array.length()).mapNotNull { runCatching { array.getJSONObject(it).toAplicacao() }.getOrNull() }
                .sortedByDescending { it.timestamp }
        }.onFailure { file.renameTo(File(file.path + ".ilegivel")) }.getOrDefault(emptyList())
    }

    fun add(aplicacao: Aplicacao): List<Aplicacao> {
        val all = loadAll() + aplicacao
        writeAll(all)
        return all.sortedByDescending { it.timestamp }
    }

    fun update(aplicacao: Aplicacao): List<Aplicacao> {
        // Every entry sharing the id is replaced; an unknown id leaves the list unchanged but
        // still rewrites the file.
        val all = loadAll().map { if (it.id == aplicacao.id) aplicacao else it }
        writeAll(all)
        return all.sortedByDescending { it.timestamp }
    }

    fun delete(id: Long): List<Aplicacao> {
        val all = loadAll().filterNot { it.id == id }
        writeAll(all)
        return all.sortedByDescending { it.timestamp }
    }

    /** Marcas já usadas, sem espaços nas pontas e sem repetição. */
    fun marcasUsadas(): List<String> = loadAll()
        .mapNotNull { it.marca?.trim() }
        .filter { it.isNotEmpty() }
        .distinct()

    private fun writeAll(all: List<Aplicacao>) {
        val array = JSONArray()
        // Stored oldest first; readers re-sort, so order on disk carries no meaning.
        all.sortedBy { it.timestamp }.forEach { array.put(it.toJson()) }
        file.writeText(array.toString())
    }
}
