/*
 * Declares a serializable class with no properties, so it encodes with no fields.
 */
package app.rennelia

import kotlinx.serialization.Serializable

@Serializable
class Empty
