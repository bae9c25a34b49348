package br.lanvotix.balanca.core.okok

/**
 * Erro de leitura do arquivo exportado pelo app da OKOK, com a mensagem
 * escrita para o usuário.
 */
class ArquivoOkokInvalido(mensagem: String) : Exception(mensagem)
