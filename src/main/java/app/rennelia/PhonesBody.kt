/*
 * Serializable list of phone strings; it is private, so only code in this file can use it.
 */
package app.rennelia

import kotlinx.serialization.Serializable

@Serializable
private data class PhonesBody(val phones: List<String>)
