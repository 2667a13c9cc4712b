/*
 * Checks model and storage rules directly, without the UI. WoxModel is built on the test
 * Application and fed live-event JSON through handle, and E2ee seal and open are called on
 * preference files. The dao comes from WoxDb.open. The chat "c1" is set as active, so incoming
 * messages for it land in model.messages, whose bodies and receipts are then compared.
 */
package app.rennelia

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.encodeToString
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

// The rules the jobs rest on: live events, opening messages, E2ee and the Room cache.
@RunWith(RobolectricTestRunner::class)
class RulesTest {
  private val app: Application = ApplicationProvider.getApplicationContext()
  /**
   * This is the same preferences file the app uses, so the model and E2ee calls here share one
   * device key.
   */
  private val prefs = app.getSharedPreferences("wox", 0)
  /**
   * The model's own Json settings encode the messages fed in.
   */
  private val json = WoxApi().json

  /**
   * Sealed fields are copied onto the message when given. Without them the body, iv and ephemeral
   * key are null and the keys are empty.
   */
  private fun message(id: String, type: String = "text", sealed: Sealed? = null, senderId: String = "u2") =
    Message(id, "c1", senderId, type, sealed?.body, createdAt = "2026-12-16T10:00:00Z", iv = sealed?.iv, ephemeralKey = sealed?.ephemeralKey, keys = sealed?.keys.orEmpty())

  /**
   * The message is wrapped as a "message" event, the shape handle takes from the live socket.
   */
  private fun WoxModel.receive(m: Message) = handle("""{"type":"message","message":${json.encodeToString(m)}}""")

  @Test fun readIsNeverKnockedBackAndAMessageSeenTwiceAppearsOnce() {
    val model = WoxModel(app)
    model.active = Chat("c1", "direct")
    model.receive(message("m1"))
    model.receive(message("m2"))
    model.receive(message("m1"))
    // m1 arrives twice but is listed once, giving the order [m2, m1].
    assertEquals(listOf("m2", "m1"), model.messages.map { it.id })
    model.handle("""{"type":"receipt","messageId":"m1","status":"read"}""")
    // A later "delivered" for m1 does not replace its "read" state.
    model.handle("""{"type":"receipt","messageId":"m1","status":"delivered"}""")
    model.handle("""{"type":"receipt","messageId":"m2","status":"delivered"}""")
    assertEquals(listOf("delivered", "read"), model.messages.map { it.receipt })
  }

  @Test fun messagesReadAsTextStickerLabelPlaceholderOrEncrypted() {
    val mine = listOf(DeviceKey("d1", E2ee.publicKey(prefs)))
    // d1 is remembered as this device, so payloads sealed for d1 can be opened.
    E2ee.remember(prefs, "d1")
    val other = listOf(DeviceKey("d2", E2ee.publicKey(app.getSharedPreferences("other", 0))))
    val model = WoxModel(app)
    model.active = Chat("c1", "direct")
    // The known sticker list lets "wave" show as its label, while the unknown "cat" falls back to
    // "Sticker".
    model.stickers = listOf(Sticker("wave", "Waving hand"))
    model.receive(message("m1", sealed = E2ee.seal(prefs, JSONObject().put("t", "hi"), mine)))
    model.receive(message("m2", "sticker", E2ee.seal(prefs, JSONObject().put("s", "wave"), mine)))
    model.receive(message("m3", "sticker", E2ee.seal(prefs, JSONObject().put("s", "cat"), mine)))
    model.receive(message("m4", "audio", E2ee.seal(prefs, JSONObject(), mine)))
    // Sealed only for another device's key, this message cannot be opened here and reads
    // "Encrypted message".
    model.receive(message("m5", sealed = E2ee.seal(prefs, JSONObject().put("t", "secret"), other)))
    assertEquals(listOf("hi", "Waving hand", "Sticker", "Voice message", "Encrypted message"), model.messages.map { it.body })
  }

  @Test fun sealedPayloadsOpenOnlyOnListedDevicesAndNeedOne() {
    val sealed = E2ee.seal(prefs, JSONObject().put("t", "hi"), listOf(DeviceKey("d1", E2ee.publicKey(prefs))))
    E2ee.remember(prefs, "d1")
    assertEquals("{\"t\":\"hi\"}", E2ee.open(prefs, sealed.body, sealed.iv, sealed.ephemeralKey, sealed.keys))
    // Once this device is remembered as d9, which is not among the payload's devices, open returns
    // null.
    E2ee.remember(prefs, "d9")
    assertNull(E2ee.open(prefs, sealed.body, sealed.iv, sealed.ephemeralKey, sealed.keys))
    // Sealing for no devices throws this message.
    val error = assertThrows(IllegalStateException::class.java) { E2ee.seal(prefs, JSONObject(), emptyList()) }
    assertEquals("Nobody in this chat can receive an encrypted message yet", error.message)
  }

  @Test fun roomCacheReplacesChatsAndHasNoThreadForAnUnknownChat() = runBlocking {
    val dao = WoxDb.open(app).dao()
    dao.replaceChats(listOf(CachedChat("a", "{}", "1"), CachedChat("b", "{}", "2")))
    // The second replace leaves only its own rows.
    dao.replaceChats(listOf(CachedChat("c", "{}", "3")))
    assertEquals(listOf("c"), dao.chats().map { it.id })
    dao.saveThread(CachedThread("c", "[]"))
    assertEquals("[]", dao.thread("c"))
    assertNull(dao.thread("unknown"))
  }
}
