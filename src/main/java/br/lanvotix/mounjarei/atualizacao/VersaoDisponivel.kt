package br.lanvotix.mounjarei.atualizacao

/** Uma versão mais nova anunciada no `versao.json`: número, nome, onde baixar a APK e as notas. */
data class VersaoDisponivel(
    val versionCode: Int,
    val versionName: String,
    val urlApk: String,
    val notas: String?,
)
