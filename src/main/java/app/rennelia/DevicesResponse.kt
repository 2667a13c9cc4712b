/*
 * Wraps the device keys that a serialized response carries in one list.
 */
package app.rennelia

import kotlinx.serialization.Serializable

/**
 * If the devices field is missing, decoding gives an empty list instead of failing.
 */
@Serializable
data class DevicesResponse(
    val devices: List<DeviceKey> = emptyList(),
)
