/*
 * Serializable holder for a single clientId string.
 */
package app.rennelia

import kotlinx.serialization.Serializable

/**
 * The default lets decoding succeed when clientId is missing from the input.
 */
@Serializable
data class GoogleConfig(
    val clientId: String = ""
)
