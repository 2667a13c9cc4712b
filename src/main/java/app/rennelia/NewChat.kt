/*
 * Serializable holder of optional phone, title and phones; each missing field decodes as null.
 */
package app.rennelia

import kotlinx.serialization.Serializable

@Serializable
data class NewChat(val phone: String? = null, val title: String? = null, val phones: List<String>? = null)
