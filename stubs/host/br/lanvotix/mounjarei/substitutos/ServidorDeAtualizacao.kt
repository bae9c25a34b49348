/*
 * Stand-in for the app's update server (Atualizacoes.URL_VERSAO, which can't be reached from
 * here). Serves the files of a folder — a versao.json (versionCode, versionName, apk, notas) and
 * the APK it names — over HTTP on 127.0.0.1. The app is pointed at it with the system property
 * "mounjarei.urlVersao".
 */
package br.lanvotix.mounjarei.substitutos

import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress

class ServidorDeAtualizacao(private val pasta: File) : AutoCloseable {

    private val servidor = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)

    /** Endereço base, sem barra no fim. */
    val url: String get() = "http://127.0.0.1:${servidor.address.port}"

    init {
        servidor.createContext("/") { troca ->
            val arquivo = File(pasta, troca.requestURI.path.removePrefix("/"))
            if (arquivo.isFile) {
                troca.sendResponseHeaders(200, arquivo.length())
                troca.responseBody.use { saida -> arquivo.inputStream().use { it.copyTo(saida) } }
            } else {
                troca.sendResponseHeaders(404, -1)
            }
            troca.close()
        }
        servidor.start()
    }

    /** Escreve o versao.json da pasta apontando para [apk], servido por este mesmo servidor. */
    fun publicar(versionCode: Int, versionName: String, apk: String, notas: String?) {
        val json = org.json.JSONObject()
            .put("versionCode", versionCode)
            .put("versionName", versionName)
            .put("apk", "$url/$apk")
        notas?.let { json.put("notas", it) }
        File(pasta, "versao.json").writeText(json.toString())
    }

    override fun close() = servidor.stop(0)
}
