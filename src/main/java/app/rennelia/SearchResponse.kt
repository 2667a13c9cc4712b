/*
 * Serializable search result holding matched chats and messages; missing lists decode as empty.
 */
package app.rennelia

import kotlinx.serialization.Serializable

@Serializable
data class SearchResponse(
    val chats: List<Chat> = emptyList(),
    val messages: List<Message> = emptyList(),
)
