package app.rennelia

import kotlinx.serialization.Serializable

/**
 * The signed-in account, as GET /v1/me returns it.
 */
@Serializable
data class Me(val id: String, val name: String, val phone: String? = null, val about: String? = null)
