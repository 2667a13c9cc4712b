/*
 * Serializable record that carries only a url string, which must be present.
 */
package app.rennelia

import kotlinx.serialization.Serializable

@Serializable
data class MediaResponse(
    val url: String
)
