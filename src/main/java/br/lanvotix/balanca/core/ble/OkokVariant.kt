/*
 * Names the frame layout a ScaleReading was decoded from.
 */
package br.lanvotix.balanca.core.ble

enum class OkokVariant { BROADCAST, LEGACY, CLOUD, BROADCAST_V2 }
