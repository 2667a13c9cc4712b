/*
 * Serializable sticker record pairing an id with a display label.
 */
package app.rennelia

import kotlinx.serialization.Serializable

@Serializable
data class Sticker(
    val id: String,
    val label: String
)
