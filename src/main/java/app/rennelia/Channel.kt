/*
 * A chat channel's id and title, as decoded from the server's JSON.
 */
package app.rennelia

import kotlinx.serialization.Serializable

@Serializable
data class Channel(val id: String, val title: String)
