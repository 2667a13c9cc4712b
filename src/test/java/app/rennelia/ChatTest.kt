/*
 * Chat-screen tests against a second account. openWithBo signs in and opens a direct chat from the
 * Chats tab. The peer's own API calls and a raw websocket show what reached the other side:
 * decrypted text, typing events, receipts and message counts. The other tests cover stickers,
 * contact lookup, message search, group membership and the disappearing timer.
 */
package app.rennelia

import io.ktor.client.plugins.websocket.webSocket
import io.ktor.websocket.Frame
import io.ktor.websocket.readText
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test

class ChatTest : AppTest() {
  /**
   * The peer is created before signing in, so its number is known when the direct chat is opened.
   */
  private fun openWithBo(): Peer {
    val bo = Peer("+200", "Bo")
    signIn()
    type("Phone number", "+200")
    tap("New chat")
    // Back appears only on the chat screen, so seeing it means the chat opened.
    waitText("Back")
    return bo
  }

  /**
   * This takes the peer's first chat, which is the only one in these tests.
   */
  private fun Peer.chatId() = runBlocking { api.chats(base, token) }.first().id

  @Test fun sendTextArrivesDecryptedLiveWithTypingAndTicks() {
    val bo = openWithBo()
    val chatId = bo.chatId()
    val events = CopyOnWriteArrayList<String>()
    // Every text frame from the peer's live socket is collected on the IO dispatcher until the job
    // is cancelled.
    val socket = CoroutineScope(Dispatchers.IO).launch {
      bo.api.http.webSocket(bo.api.socketUrl(base, bo.token)) { for (f in incoming) if (f is Frame.Text) events += f.readText() }
    }
    // Typing is sent once both sockets are up.
    ui.waitUntil(10_000) { type("Message", "hello"); type("Message", "hello bo"); events.any { "\"typing\"" in it && "true" in it } }
    tap("Send")
    // The receipt suffix shows the peer's server-side state, "delivered", next to the sender's own
    // message.
    waitText("hello bo · delivered")
    // A whitespace-only message is tried. The assertion below shows it never reaches the server.
    type("Message", "   ")
    tap("Send")
    val thread = runBlocking { bo.api.messages(base, bo.token, chatId) }
    // The peer decrypts exactly one message, the real one.
    assertEquals(listOf("hello bo"), thread.map(bo::read))
    runBlocking { bo.api.markRead(base, bo.token, chatId) }
    // Marking read from the peer's side changes the suffix shown here to "read".
    waitText("hello bo · read")
    bo.send(chatId, "hi ana")
    waitText("hi ana")
    // The count is two: the sent message plus the peer's reply.
    assertEquals(2, runBlocking { bo.api.messages(base, bo.token, chatId) }.size)
    socket.cancel()
  }

  @Test fun stickerReadsAsItsLabel() {
    openWithBo()
    tap("Stickers")
    // The sticker list comes from the server, and each sticker is tapped by its label.
    waitText("Waving hand")
    tap("Waving hand")
    // A sent sticker shows its label followed by a receipt suffix.
    waitText("Waving hand · ")
  }

  @Test fun contactsSyncListsKnownNumbersOrSaysNone() {
    Peer("+200", "Bo")
    signIn()
    // Only the known number comes back. The unknown one is dropped without an error.
    type("Phone numbers, comma separated", "+200, +999")
    tap("Find contacts")
    waitText("Bo +200")
    type("Phone numbers, comma separated", "+998")
    tap("Find contacts")
    // When no number is known, the model reports this message instead of an empty list.
    waitText("None of those numbers are on RenneLia yet")
  }

  @Test fun searchFindsOpenedMessagesAndClearsUnderTwoCharacters() {
    val bo = Peer("+200", "Bo")
    signIn()
    val chat = runBlocking { bo.api.openChat(base, bo.token, "+100", null, null) }
    bo.send(chat.id, "pancakes at noon")
    bo.send(chat.id, "see you")
    waitText("see you")
    // Upper-case partial text still matches, and exactly one hit comes back.
    type("Search messages", "PANCAKE")
    tap("Search")
    waitText("Found: pancakes at noon")
    assertEquals(1, model.hits.size)
    // A one-character query clears the earlier hits.
    type("Search messages", "p")
    tap("Search")
    gone("Found:")
  }

  @Test fun groupAddRemoveAndLeave() {
    val bo = Peer("+200", "Bo")
    Peer("+300", "Cleo")
    signIn()
    // The peer creates the group with this account as a member, so the peer is the admin.
    val group = runBlocking { bo.api.openChat(base, bo.token, "", "Trip", listOf("+100")) }
    bo.send(group.id, "welcome")
    // The peer's welcome message makes the group show one unread message.
    waitText("Trip (1)")
    tap("Trip (1)")
    waitText("Bo (admin)")
    type("Member phone", "+300")
    tap("Add member")
    waitText("Cleo (member)")
    tap("Remove Cleo")
    gone("Cleo (member)")
    tap("Leave group")
    // Leaving the group returns to the tabs and drops the group from the list.
    waitText("New chat")
    gone("Trip")
  }

  @Test fun disappearSetsAndClearsTheTimer() {
    openWithBo()
    tap("1 hour")
    waitText("Disappearing messages: 3600 s")
    tap("Off")
    waitText("Disappearing messages: off")
  }
}
