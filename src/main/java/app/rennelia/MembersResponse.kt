/*
 * Response wrapping a members list; a missing key decodes as empty.
 */
package app.rennelia

import kotlinx.serialization.Serializable

@Serializable
data class MembersResponse(val members: List<Member> = emptyList())
