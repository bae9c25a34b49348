/*
 * Stand-in for the scale maker's native library entry that reports the algorithm version (see
 * chipsea.bias.v235.CSBiasAPI, the stand-in for the algorithm itself).
 */
package com.example.jnipack

object Myndk {
    @JvmStatic
    fun getAlgVersion(): String = "substituto 1.0 (Sun 2003, Janssen 2000)"
}
