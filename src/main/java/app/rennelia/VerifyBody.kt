package app.rennelia

/**
 * All four fields are required, and none of them has a default value.
 */
private data class VerifyBody(
    val phone: String,
    val code: String,
    val name: String,
    val device: DeviceBody
)
