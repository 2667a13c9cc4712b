/*
 * Holds one message's fields as a kotlinx-serializable data class.
 */
package app.rennelia

import kotlinx.serialization.Serializable

/**
 * Fields with defaults may be absent from input and then decode to null, false or an empty list.
 */
@Serializable
data class LastMessage(
    val id: String,
    val type: String,
    val body: String? = null,
    val senderId: String,
    val createdAt: String,
    val deleted: Boolean = false,
    val iv: String? = null,
    val ephemeralKey: String? = null,
    val keys: List<KeyBox> = emptyList(),
)
