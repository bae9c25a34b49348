/*
 * Signals a frame whose header or legacy marker cannot be recognized.
 */
package br.lanvotix.balanca.core.ble

class FrameFormatException(message: String) : Exception(message)
