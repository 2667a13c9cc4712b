/*
 * Serializable holder of one phone string with no default, so decoding fails when it is absent.
 */
package app.rennelia

import kotlinx.serialization.Serializable

@Serializable data class OtpBody(val phone: String)
