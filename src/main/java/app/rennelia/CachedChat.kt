/*
 * Holds a chat's id, its raw JSON text and a sort string.
 */
package app.rennelia

data class CachedChat(val id: String, val json: String, val sort: String)
