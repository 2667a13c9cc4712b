/*
 * Serializable reply whose ok defaults to true and debugCode to null when a field is missing.
 */
package app.rennelia

import kotlinx.serialization.Serializable

@Serializable
data class OtpResponse(val ok: Boolean = true, val debugCode: String? = null)
