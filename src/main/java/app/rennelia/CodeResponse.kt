/*
 * Serializable holder for one string stored under the key code.
 */
package app.rennelia

import kotlinx.serialization.Serializable

@Serializable
data class CodeResponse(val code: String)
