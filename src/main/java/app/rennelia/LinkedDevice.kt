/*
 * Serializable device record with id and name required; lastSeen falls back to null when omitted.
 */
package app.rennelia

import kotlinx.serialization.Serializable

@Serializable
data class LinkedDevice(
    val id: String,
    val name: String,
    val lastSeen: String? = null
)
