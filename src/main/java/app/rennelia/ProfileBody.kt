/*
 * Serializable profile data with a required name and an about text that may be null.
 */
package app.rennelia

import kotlinx.serialization.Serializable

@Serializable
data class ProfileBody(val name: String, val about: String?)
