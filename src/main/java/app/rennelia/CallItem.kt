/*
 * Serializable call record; omitted video, endedAt and outgoing fields default to false, null,
 * false.
 */
package app.rennelia

import kotlinx.serialization.Serializable

@Serializable data class CallItem(
    val id: String, val chatId: String, val video: Boolean = false,
    val startedAt: String, val endedAt: String? = null, val outgoing: Boolean = false,
    val title: String,
)
