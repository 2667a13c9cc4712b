/*
 * Serializable data pairing a StartedCall with its url and token strings.
 */
package app.rennelia

import kotlinx.serialization.Serializable

@Serializable data class CallStart(
    val call: StartedCall,
    val url: String,
    val token: String,
)
