/*
 * Carries a code, name and public key as one serializable value.
 */
package app.rennelia

import kotlinx.serialization.Serializable

@Serializable
data class LinkBody(val code: String, val name: String, val publicKey: String)
