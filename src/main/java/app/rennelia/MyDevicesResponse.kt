/*
 * Serializable list of linked devices plus an optional current value; missing fields decode as
 * empty or null.
 */
package app.rennelia

import kotlinx.serialization.Serializable

@Serializable
data class MyDevicesResponse(
    val devices: List<LinkedDevice> = emptyList(),
    val current: String? = null,
)
