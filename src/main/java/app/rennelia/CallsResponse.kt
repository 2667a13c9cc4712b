/*
 * Serializable list of CallItem values; a missing calls field decodes to an empty list.
 */
package app.rennelia

import kotlinx.serialization.Serializable

@Serializable data class CallsResponse(
    val calls: List<CallItem> = emptyList(),
)
