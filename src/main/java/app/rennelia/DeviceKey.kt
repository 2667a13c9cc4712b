/*
 * Serializable pair linking an id to a public-key string, with no name.
 */
package app.rennelia

import kotlinx.serialization.Serializable

@Serializable data class DeviceKey(val id: String, val publicKey: String)
