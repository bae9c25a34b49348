package br.lanvotix.mounjarei.atualizacao

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import androidx.core.content.FileProvider
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Atualizações do app fora da loja: um `versao.json` no servidor diz
 * qual é a última versão e onde está a APK dela.
 */
object Atualizacoes {

    const val URL_VERSAO = "https://app-updates.example/app/versao.json"

    private const val TEMPO_LIMITE = 15_000

    // Chaves do versao.json.
    private const val CAMPO_CODIGO = "versionCode"
    private const val CAMPO_NOME = "versionName"
    private const val CAMPO_APK = "apk"
    private const val CAMPO_NOTAS = "notas"

    /**
     * Consulta o servidor e devolve a versão disponível, se for mais
     * nova que a instalada; senão, null. Falhas de rede ou de JSON
     * são lançadas a quem chamou.
     */
    suspend fun verificar(): VersaoDisponivel? = withContext(Dispatchers.IO) {
        // A propriedade "mounjarei.urlVersao" aponta a checagem para outro servidor (o de testes).
        val json = JSONObject(baixarTexto(System.getProperty("mounjarei.urlVersao") ?: URL_VERSAO))
        val codigo = json.getInt(CAMPO_CODIGO)
        // 6 é o versionCode desta versão
        if (codigo <= 6) return@withContext null
        VersaoDisponivel(
            versionCode = codigo,
            versionName = json.getString(CAMPO_NOME),
            urlApk = json.getString(CAMPO_APK),
            notas = json.optString(CAMPO_NOTAS).ifBlank { null },
        )
    }

    /**
     * Baixa a APK para o cache, de onde o FileProvider a entrega ao
     * instalador. A cada fatia recebida avisa o progresso, se o
     * servidor informou o tamanho total.
     */
    suspend fun baixar(
        context: Context,
        versao: VersaoDisponivel,
        progresso: (Float) -> Unit,
    ): File = withContext(Dispatchers.IO) {
        val dir = File(context.cacheDir, "atualizacoes").apply { mkdirs() }
        val destino = File(dir, "mounjarei-${versao.versionCode}.apk")
        destino.delete() // remove restos de um download anterior

        abrir(versao.urlApk).use { conexao ->
            val total = conexao.contentLengthLong
            conexao.inputStream.use { entrada ->
                destino.outputStream().use { saida ->
                    val pedaco = ByteArray(64 * 1024)
                    var recebido = 0L
                    while (true) {
                        val lidos = entrada.read(pedaco)
                        if (lidos < 0) break
                        saida.write(pedaco, 0, lidos)
                        recebido += lidos
                        if (total > 0) progresso((recebido.toFloat() / total).coerceIn(0f, 1f))
                    }
                }
            }
        }
        progresso(1f)
        destino
    }

    /** Se o usuário já autorizou este app a instalar pacotes. */
    fun podeInstalar(context: Context): Boolean =
        context.packageManager.canRequestPackageInstalls()

    /** Abre a tela de configurações onde se concede essa autorização. */
    fun abrirAutorizacao(context: Context) {
        context.startActivity(
            Intent(
                Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                Uri.parse("package:${context.packageName}"),
            ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
        )
    }

    /** Abre o instalador do sistema com a APK baixada. */
    fun instalar(context: Context, apk: File) {
        val uri = FileProvider.getUriForFile(
            context, "${context.packageName}.arquivos", apk,
        )
        context.startActivity(
            Intent(Intent.ACTION_VIEW).apply {
                setDataAndType(uri, "application/vnd.android.package-archive")
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            },
        )
    }

    /** Apaga as APKs baixadas de versões até a instalada (versionCode 6). */
    fun limparAntigos(context: Context) {
        val dir = File(context.cacheDir, "atualizacoes")
        dir.listFiles()
            ?.filter {
                val codigo = it.name.removePrefix("mounjarei-").removeSuffix(".apk").toIntOrNull()
                if (codigo != null) codigo <= 6 else it.name <= "mounjarei-6.apk"
            }
            ?.forEach { it.delete() }
    }

    private fun baixarTexto(url: String): String =
        abrir(url).use { it.inputStream.bufferedReader().readText() }

    /**
     * Abre a conexão seguindo até cinco redirecionamentos; falha se a
     * resposta final não for 2xx ou se um redirecionamento sair de HTTPS.
     */
    private fun abrir(url: String): HttpURLConnection {
        var destino = URL(url)
        var hops = 0

        while (true) {
            val conexao = (destino.openConnection() as HttpURLConnection).apply {
                connectTimeout = TEMPO_LIMITE
                readTimeout = TEMPO_LIMITE

                // Os redirecionamentos são seguidos à mão, logo abaixo.
                instanceFollowRedirects = false
                setRequestProperty("Accept", "*/*")
            }

            val codigo = conexao.responseCode
            when {
                codigo in 300..399 && hops < 5 -> {
                    val caminho = conexao.getHeaderField("Location")
                    conexao.disconnect()
                    if (caminho.isNullOrBlank()) {
                        error("Redirecionamento sem destino")
                    }
                    val proximo = URL(destino, caminho)
                    if (destino.protocol.equals("https", ignoreCase = true) &&
                        !proximo.protocol.equals("https", ignoreCase = true)
                    ) {
                        error("Redirecionamento para fora de HTTPS")
                    }
                    destino = proximo
                    hops++
                }
                codigo !in 200..299 -> {
                    conexao.disconnect()
                    error("O servidor respondeu $codigo")
                }
                else -> return conexao
            }
        }
    }
}

/** Desconecta ao fim do bloco, como `use` faz com um Closeable. */
private inline fun <T> HttpURLConnection.use(bloco: (HttpURLConnection) -> T): T =
    try {
        bloco(this)
    } finally {
        disconnect()
    }
