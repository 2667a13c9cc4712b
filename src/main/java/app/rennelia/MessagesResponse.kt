/*
 * Response wrapping a messages list; a missing key decodes as empty.
 */
package app.rennelia

import kotlinx.serialization.Serializable

@Serializable
data class MessagesResponse(val messages: List<Message> = emptyList())
