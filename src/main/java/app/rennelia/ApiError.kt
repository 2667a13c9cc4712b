/*
 * Serializable error body; `error` falls back to "Request failed" when missing.
 */
package app.rennelia

import kotlinx.serialization.Serializable

@Serializable
data class ApiError(val error: String = "Request failed")
