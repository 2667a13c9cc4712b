/*
 * Serializable payload holding a chat id and a video-call flag.
 */
package app.rennelia

import kotlinx.serialization.Serializable

@Serializable data class CallBody(val chatId: String, val video: Boolean)
