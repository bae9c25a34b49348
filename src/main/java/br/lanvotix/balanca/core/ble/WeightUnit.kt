/*
 * Lists the four weight units, each named by a short constant.
 */
package br.lanvotix.balanca.core.ble

enum class WeightUnit { KG, JIN, LB, ST }
