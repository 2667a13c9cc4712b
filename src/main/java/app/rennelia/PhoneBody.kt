/*
 * Serializable holder for a single phone string, encoded under the property name phone.
 */
package app.rennelia

import kotlinx.serialization.Serializable

@Serializable
data class PhoneBody(val phone: String)
