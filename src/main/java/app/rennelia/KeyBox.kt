/*
 * Serializable record of three strings: deviceId, iv and keyBox.
 */
package app.rennelia

import kotlinx.serialization.Serializable

/**
 * None of the three fields has a default, so decoding needs all of them.
 */
@Serializable
data class KeyBox(
    val deviceId: String,
    val iv: String,
    val keyBox: String
)
