/*
 * Serializable users list that decodes to empty when the field is absent.
 */
package app.rennelia

import kotlinx.serialization.Serializable

@Serializable
data class UsersResponse(val users: List<User> = emptyList())
