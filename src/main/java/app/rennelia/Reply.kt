/*
 * Serializable record for one reply; only id is required, so decoding input that omits the other
 * keys fills in these defaults.
 */
package app.rennelia

import kotlinx.serialization.Serializable

@Serializable
data class Reply(
    val id: String,
    val senderId: String? = null,
    val body: String? = null,
    val deleted: Boolean = false,
    val iv: String? = null,
    val ephemeralKey: String? = null,
    val keys: List<KeyBox> = emptyList()
)
