/*
 * Serializable pair of an id and a name, with no public key.
 */
package app.rennelia

import kotlinx.serialization.Serializable

@Serializable data class DeviceRef(val id: String, val name: String)
