/*
 * Serializable outgoing message where only type is required and every other field, including the
 * KeyBox list, defaults to null.
 */
package app.rennelia

import kotlinx.serialization.Serializable

@Serializable
data class Outgoing(
    val type: String,
    val body: String? = null,
    val mediaUrl: String? = null,
    val replyToId: String? = null,
    val iv: String? = null,
    val ephemeralKey: String? = null,
    val keys: List<KeyBox>? = null,
)
