/*
 * Private serializable body with optional seconds, which decodes to null when absent.
 */
package app.rennelia

import kotlinx.serialization.Serializable

@Serializable
private data class TimerBody(val seconds: Int? = null)
