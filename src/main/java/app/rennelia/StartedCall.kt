/*
 * Serializable call record linked to a chat; only id and chatId must be present when decoding.
 */
package app.rennelia

import kotlinx.serialization.Serializable

@Serializable
data class StartedCall(
    val id: String,
    val chatId: String,
    val video: Boolean = false,
    val title: String? = null,
    val room: String? = null,
)
