/*
 * Holds iv, ephemeralKey, body and keys as required non-null fields, unlike the nullable,
 * defaulted ones in Reply.
 */
package app.rennelia

data class Sealed(val iv: String, val ephemeralKey: String, val body: String, val keys: List<KeyBox>)
