/*
 * Wraps a sticker list; if the stickers field is missing when decoding, it becomes an empty list.
 */
package app.rennelia

import kotlinx.serialization.Serializable

@Serializable
data class StickersResponse(val stickers: List<Sticker> = emptyList())
