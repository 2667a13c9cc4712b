/*
 * Response wrapping a single message under a required message key.
 */
package app.rennelia

import kotlinx.serialization.Serializable

@Serializable
data class MessageResponse(val message: Message)
