/*
 * Serializable body carrying phone, code, name and a nested DeviceBody.
 */
package app.rennelia

import kotlinx.serialization.Serializable

@Serializable
data class VerifyBody(
    val phone: String,
    val code: String,
    val name: String,
    val device: DeviceBody
)
