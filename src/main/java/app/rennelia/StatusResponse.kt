/*
 * Wraps serializable StatusUpdate entries; updates defaults to an empty list when missing.
 */
package app.rennelia

import kotlinx.serialization.Serializable

@Serializable
data class StatusResponse(
    val updates: List<StatusUpdate> = emptyList()
)
