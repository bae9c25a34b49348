package br.lanvotix.mounjarei.atualizacao

import java.io.File

/** O andamento de uma atualização, tal como se mostra na tela. */
sealed interface EstadoAtualizacao {
    /** Ainda não se consultou o servidor. */
    data object Quieto : EstadoAtualizacao

    /** Consultando o `versao.json`. */
    data object Verificando : EstadoAtualizacao

    /** Não há versão mais nova. */
    data object EmDia : EstadoAtualizacao

    data class Disponivel(val versao: VersaoDisponivel) : EstadoAtualizacao

    /** Puxando a APK; [progresso] de 0f a 1f. */
    data class Baixando(val versao: VersaoDisponivel, val progresso: Float) : EstadoAtualizacao

    /** APK baixada e pronta para instalar. */
    data class Pronta(val versao: VersaoDisponivel, val apk: File) : EstadoAtualizacao

    /** Algo deu errado; [motivo] descreve o quê. */
    data class Falhou(val motivo: String) : EstadoAtualizacao
}
