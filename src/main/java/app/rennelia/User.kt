package app.rennelia

import kotlinx.serialization.Serializable

/**
 * An account as the server returns it; phone and about may be absent.
 */
@Serializable
data class User(val id: String, val name: String, val phone: String? = null, val about: String? = null)
