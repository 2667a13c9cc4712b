package app.rennelia

import android.content.SharedPreferences
import android.util.Base64
import java.math.BigInteger
import java.security.KeyFactory
import java.security.KeyPairGenerator
import java.security.MessageDigest
import java.security.PrivateKey
import java.security.PublicKey
import java.security.SecureRandom
import java.security.interfaces.ECPublicKey
import java.security.spec.ECGenParameterSpec
import java.security.spec.ECPoint
import java.security.spec.ECPublicKeySpec
import java.security.spec.PKCS8EncodedKeySpec
import javax.crypto.Cipher
import javax.crypto.KeyAgreement
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec
import org.json.JSONObject

/**
 * End-to-end encryption for group chat:
 *
 * ```
 *   ECDH P-256   →   SHA-256   →   AES-256-GCM
 * ```
 *
 * A message body is encrypted once under a fresh random key, and that key is
 * then wrapped separately for every device that may read it.
 *
 * A raw public key is the usual 0x04 ‖ X ‖ Y on the secp256r1 (P-256) curve.
 *
 * The private half of the device keypair is stored in SharedPreferences
 * (as PKCS#8).
 */
internal object E2ee {
    private val random = SecureRandom()

    /** The device's public key, created on first use. */
    fun publicKey(prefs: SharedPreferences): String {
        // Returns the stored key as is, without checking that "deviceSecret" is also present.
        prefs.getString("devicePublic", null)?.let { return it }
        val kp = KeyPairGenerator.getInstance("EC")
            .apply { initialize(ECGenParameterSpec("secp256r1")) }
            .generateKeyPair()
        val publicB64 = b64(rawPublic(kp.public as ECPublicKey))
        // Both halves go into one edit, so they are written together. apply() writes to disk
        // asynchronously.
        prefs.edit()
            .putString("deviceSecret", b64(kp.private.encoded))
            .putString("devicePublic", publicB64)
            .apply()
        return publicB64
    }

    /** Stores this device's id. */
    fun remember(prefs: SharedPreferences, id: String) {
        prefs.edit().putString("deviceId", id).apply()
    }

    /** Encrypts [payload] to every device in [devices]. */
    fun seal(
        prefs: SharedPreferences,
        payload: JSONObject,
        devices: List<DeviceKey>,
    ): Sealed {
        // An empty device list throws IllegalStateException instead of producing a message nobody
        // can open.
        check(devices.isNotEmpty()) { "Nobody in this chat can receive an encrypted message yet" }
        val messageKey = ByteArray(32).also { random.nextBytes(it) }
        val iv = ByteArray(12).also { random.nextBytes(it) }
        // Kotlin's toByteArray() encodes as UTF-8, and open() decodes with the same default.
        val body = aes(Cipher.ENCRYPT_MODE, messageKey, iv, payload.toString().toByteArray())

        // A fresh sender key pair for every message.
        val sender = KeyPairGenerator.getInstance("EC")
            .apply { initialize(ECGenParameterSpec("secp256r1")) }
            .generateKeyPair()
        // A device key that is bad Base64 or not a valid point throws out of seal(), so no boxes
        // are returned.
        val boxes = devices.map { device ->
            val key = agree(sender.private, b64d(device.publicKey))
            // Each box gets its own IV, even though its wrapping key already differs per device.
            val keyIv = ByteArray(12).also { random.nextBytes(it) }
            KeyBox(
                deviceId = device.id,
                iv = b64(keyIv),
                keyBox = b64(aes(Cipher.ENCRYPT_MODE, key, keyIv, messageKey)),
            )
        }
        return Sealed(
            b64(iv),
            b64(rawPublic(sender.public as ECPublicKey)),
            b64(body),
            boxes,
        )
    }

    /**
     * Decrypts a message for this device — the reverse of [seal]. Returns null
     * when a field is missing, the message was not encrypted to this device,
     * or decryption fails.
     */
    fun open(
        prefs: SharedPreferences,
        body: String?,
        iv: String?,
        ephemeralKey: String?,
        keys: List<KeyBox>?,
    ): String? {
        if (body.isNullOrBlank() || iv.isNullOrBlank() || ephemeralKey.isNullOrBlank()) return null
        val deviceId = prefs.getString("deviceId", null) ?: return null
        // Only the first box naming this device is used. Later duplicates are ignored.
        val mine = keys?.firstOrNull { it.deviceId == deviceId } ?: return null
        // Any failure becomes null, including a missing "deviceSecret", bad Base64 or a failed GCM
        // tag check.
        return runCatching {
            val wrappingKey = agree(privateKey(prefs), b64d(ephemeralKey))
            val messageKey = aes(Cipher.DECRYPT_MODE, wrappingKey, b64d(mine.iv), b64d(mine.keyBox))
            String(aes(Cipher.DECRYPT_MODE, messageKey, b64d(iv), b64d(body)))
        }.getOrNull()
    }

    private fun privateKey(prefs: SharedPreferences): PrivateKey {
        val saved = prefs.getString("deviceSecret", null)
            ?: throw IllegalStateException("This device has no encryption key")
        return KeyFactory.getInstance("EC").generatePrivate(PKCS8EncodedKeySpec(b64d(saved)))
    }

    /**
     * ECDH agreement over our key and a peer's raw public key, reduced to a
     * 256-bit AES key with SHA-256.
     */
    private fun agree(privateKey: PrivateKey, publicRaw: ByteArray): ByteArray {
        val ka = KeyAgreement.getInstance("ECDH").apply {
            init(privateKey)
            doPhase(importRaw(publicRaw), true)
        }
        // Trim or left-pad the shared secret to exactly 32 bytes before hashing.
        val shared = ka.generateSecret()
        // A 31-byte secret gets one leading zero byte. A 33-byte secret loses its first byte.
        val x32 = when {
            shared.size == 32 -> shared
            shared.size > 32 -> shared.copyOfRange(shared.size - 32, shared.size)
            else -> ByteArray(32 - shared.size) + shared
        }
        return MessageDigest.getInstance("SHA-256").digest(x32)
    }

    private fun aes(mode: Int, key: ByteArray, iv: ByteArray, data: ByteArray): ByteArray {
        // GCM appends a 16-byte tag, so a 32-byte message key wraps to 48 bytes.
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(mode, SecretKeySpec(key, "AES"), GCMParameterSpec(128, iv))
        return cipher.doFinal(data)
    }

    /** 0x04 ‖ X ‖ Y — the raw P-256 public key. */
    private fun rawPublic(key: ECPublicKey): ByteArray {
        fun fixed(v: BigInteger): ByteArray {
            val bytes = v.toByteArray()
            // BigInteger.toByteArray() adds a sign byte when the top bit is set, giving 33 bytes.
            // It also drops leading zeros, giving fewer than 32.
            val trimmed = if (bytes.size > 32) bytes.copyOfRange(bytes.size - 32, bytes.size) else bytes
            return if (trimmed.size == 32) trimmed else ByteArray(32 - trimmed.size) + trimmed
        }
        // Always 65 bytes: 1 + 32 + 32.
        return byteArrayOf(0x04) + fixed(key.w.affineX) + fixed(key.w.affineY)
    }

    private fun importRaw(bytes: ByteArray): PublicKey {
        // The generated key pair is used only to read the secp256r1 curve parameters.
        val curve = (
            KeyPairGenerator.getInstance("EC")
                .apply { initialize(ECGenParameterSpec("secp256r1")) }
                .generateKeyPair().public as ECPublicKey
            ).params
        // X comes from bytes 1–32 and Y from 33–64. Input shorter than 65 bytes throws
        // IndexOutOfBoundsException.
        val point = ECPoint(BigInteger(1, bytes.copyOfRange(1, 33)), BigInteger(1, bytes.copyOfRange(33, 65)))
        return KeyFactory.getInstance("EC").generatePublic(ECPublicKeySpec(point, curve))
    }

    private fun b64(bytes: ByteArray): String = Base64.encodeToString(bytes, Base64.NO_WRAP)

    private fun b64d(value: String): ByteArray = Base64.decode(value, Base64.NO_WRAP)
}
