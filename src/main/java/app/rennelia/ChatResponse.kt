/*
 * Serializable holder for a single Chat stored under the key chat.
 */
package app.rennelia

import kotlinx.serialization.Serializable

@Serializable
data class ChatResponse(val chat: Chat)
