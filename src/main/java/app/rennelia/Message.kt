package app.rennelia

import kotlinx.serialization.Serializable

/**
 * Decoding fails unless id, chatId, senderId, type and createdAt are present; other fields fall
 * back to their defaults.
 */
@Serializable
data class Message(
    val id: String,
    val chatId: String,
    val senderId: String,
    val type: String,
    val body: String? = null,
    val mediaUrl: String? = null,
    val createdAt: String,
    val deletedAt: String? = null,
    val expiresAt: String? = null,
    // Cifrado de extremo a extremo
    val iv: String? = null,
    val ephemeralKey: String? = null,
    val keys: List<KeyBox> = emptyList(),
    val receipt: String? = null,
    // Respuesta a otro mensaje: a nivel de mensaje
    val reply: Reply? = null,
)
