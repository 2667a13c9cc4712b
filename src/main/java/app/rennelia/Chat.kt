package app.rennelia

import kotlinx.serialization.Serializable

/**
 * A direct or group chat; timer holds the seconds after which new messages disappear, null when off.
 */
@Serializable
data class Chat(
    val id: String,
    val type: String,
    val title: String = "",
    val lastMessage: LastMessage? = null,
    val unread: Int = 0,
    val timer: Int? = null,
)
