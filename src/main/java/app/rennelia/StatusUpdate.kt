package app.rennelia

import kotlinx.serialization.Serializable

/**
 * All status items belonging to a single user, bundled together.
 */
@Serializable
data class StatusUpdate(
    val user: StatusUser,
    /** True when this is the current user's own update. */
    val mine: Boolean = false,
    /** True when the update has been viewed by the current user. */
    val seen: Boolean = false,
    val items: List<StatusItem> = emptyList(),
)
