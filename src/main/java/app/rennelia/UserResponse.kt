/*
 * Response wrapping a single user under a required user key.
 */
package app.rennelia

import kotlinx.serialization.Serializable

@Serializable
data class UserResponse(val user: User)
