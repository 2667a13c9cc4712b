/*
 * Status and call tests that act in the UI and check the peer's view through its API. A chat with
 * the peer is set up first where its view depends on one.
 */
package app.rennelia

import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test

class StatusCallsTest : AppTest() {
  @Test fun postedStatusShowsAndReachesAChatPeer() {
    val bo = Peer("+200", "Bo")
    signIn()
    // The chat makes the peer a contact who receives the posted status.
    runBlocking { bo.api.openChat(base, bo.token, "+100", null, null) }
    tap("Status")
    type("Your status", "At the beach")
    tap("Post")
    waitText("Ana (me)")
    waitText("At the beach")
    // The peer sees one update, from this account, not marked as its own.
    val seen = runBlocking { bo.api.status(base, bo.token) }.single()
    assertEquals(listOf("Ana", "At the beach", "false"), listOf(seen.user.name, seen.items.single().body, seen.mine.toString()))
  }

  @Test fun callStartedEndedAndListed() {
    Peer("+200", "Bo")
    signIn()
    type("Phone number", "+200")
    tap("New chat")
    waitText("Video call")
    tap("Video call")
    waitText("In call: Bo (video)")
    tap("End")
    gone("In call:")
    // The call tab is reached only from the tab row, so the test leaves the chat first.
    tap("Back")
    tap("Calls")
    waitText("Bo · video · outgoing · ended")
  }

  @Test fun callEndedByTheOtherMemberClosesTheSheet() {
    val bo = Peer("+200", "Bo")
    signIn()
    type("Phone number", "+200")
    tap("New chat")
    waitText("Audio call")
    tap("Audio call")
    waitText("In call: Bo")
    val call = runBlocking { bo.api.calls(base, bo.token) }.single()
    // The peer sees the call as incoming. Ending it from the peer's side must remove the call card
    // here.
    assertEquals(false, call.outgoing)
    runBlocking { bo.api.endCall(base, bo.token, call.id) }
    gone("In call:")
  }
}
