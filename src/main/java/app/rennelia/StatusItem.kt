/*
 * Serializable status entry whose body and mediaUrl default to null when missing.
 */
package app.rennelia

import kotlinx.serialization.Serializable

@Serializable
data class StatusItem(
    val id: String,
    val type: String,
    val body: String? = null,
    val mediaUrl: String? = null,
    val createdAt: String
)
