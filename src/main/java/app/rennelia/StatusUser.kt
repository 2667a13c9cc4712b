package app.rennelia

import kotlinx.serialization.Serializable

/**
 * Minimal status author info (id/name/avatarUrl).
 */
@Serializable
data class StatusUser(
    val id: String,
    val name: String,
    val avatarUrl: String? = null,
)
