/*
 * Serializable pair of a name and a public-key string, with no id.
 */
package app.rennelia

import kotlinx.serialization.Serializable

@Serializable data class DeviceBody(val name: String, val publicKey: String)
