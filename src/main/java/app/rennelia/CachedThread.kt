/*
 * Holds raw JSON text keyed by the chat id it belongs to.
 */
package app.rennelia

data class CachedThread(val chatId: String, val json: String)
