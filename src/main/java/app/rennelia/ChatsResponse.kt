/*
 * Serializable holder for a list of Chat under the key chats.
 */
package app.rennelia

import kotlinx.serialization.Serializable

@Serializable
data class ChatsResponse(val chats: List<Chat> = emptyList())
