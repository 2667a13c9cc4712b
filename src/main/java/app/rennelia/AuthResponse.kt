/*
 * Serializable result that bundles a token with its User and DeviceRef.
 */
package app.rennelia

import kotlinx.serialization.Serializable

@Serializable
data class AuthResponse(val token: String, val user: User, val device: DeviceRef)
