/*
 * Serializable record of four string fields; none has a default, so decoding needs every one
 * present.
 */
package app.rennelia

import kotlinx.serialization.Serializable

@Serializable
data class Member(
    val id: String,
    val phone: String,
    val name: String,
    val role: String
)
