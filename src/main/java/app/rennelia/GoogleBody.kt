/*
 * Serializable pair of an ID token string and a DeviceBody.
 */
package app.rennelia

import kotlinx.serialization.Serializable

/**
 * Neither property has a default, so decoding fails if either is absent.
 */
@Serializable
data class GoogleBody(
    val idToken: String,
    val device: DeviceBody
)
