/*
 * Drives sign-in and account screens through the UI against the server AppTest starts, then checks
 * results through direct WoxApi calls and the "wox" preferences where the app keeps server, token
 * and user. Peer accounts supply a second device or account where one is needed. The tests cover
 * phone-code sign-in, link codes in both directions, revoking, profile edits, logout and Google
 * sign-in. Google sign-in is steered by setting GoogleStandIn.account before each tap.
 */
package app.rennelia

import androidx.compose.ui.test.onAllNodesWithText
import app.rennelia.stubs.GoogleStandIn
import app.rennelia.stubs.WoxServer
import java.net.ServerSocket
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class AccountTest : AppTest() {
  /**
   * The getter looks the preferences up again on every use, so each read sees the app's latest
   * writes.
   */
  private val prefs get() = app.getSharedPreferences("wox", 0)

  @Test fun phoneSignInShowsTheServersErrorThenSignsIn() {
    waitText("Sign in with Google")
    type("Server", base)
    type("Phone", "+100")
    tap("Send code")
    waitText("Your code: ")
    // A wrong code must surface the server's own error text before the real code is tried.
    type("Code", "wrong")
    type("Name", "Ana")
    tap("Verify")
    waitText("That code is not right")
    type("Code", textOf("Your code: ").removePrefix("Your code: "))
    tap("Verify")
    // The Status tab label appears only once signed in, because App shows tabs only with a token.
    waitText("Status")
    tap("Account")
    waitText("Signed in as Ana")
  }

  @Test fun refusedConnectionSaysTheServerCantBeReached() {
    // Port 0 binds any free port, and the socket closes at once, so a connection to that port is
    // refused.
    val closed = ServerSocket(0).use { it.localPort }
    type("Server", "http://127.0.0.1:$closed")
    type("Phone", "+100")
    tap("Send code")
    waitText("Can't reach the server")
  }

  @Test fun unknownTokensEndInTheServersText() {
    val api = WoxApi()
    // An unknown token fails differently per call: chats throws IllegalStateException carrying the
    // server's text, while me and channels throw UnauthorizedException.
    val error = assertThrows(IllegalStateException::class.java) { runBlocking { api.chats(base, "not-a-token") } }
    assertEquals("Your session has ended, sign in again", error.message)
    assertThrows(UnauthorizedException::class.java) { runBlocking { api.me(base, "not-a-token") } }
    assertThrows(UnauthorizedException::class.java) { runBlocking { api.channels(base, "not-a-token") } }
    // A valid peer token shows these calls do work, and a new account has no channels.
    val bo = Peer("+200", "Bo")
    assertEquals("Bo", runBlocking { api.me(base, bo.token) }.name)
    assertEquals(emptyList<Channel>(), runBlocking { api.channels(base, bo.token) })
  }

  @Test fun linkDeviceWithACodeFromAnotherDevice() {
    val bo = Peer("+200", "Bo")
    // The peer asks the server for a link code over the API, and the UI then types it in.
    val code = runBlocking { bo.api.linkCode(base, bo.token) }.code
    type("Server", base)
    type("Link code", "nope")
    tap("Link")
    waitText("That link code is not valid")
    type("Link code", code)
    tap("Link")
    waitText("Status")
    tap("Account")
    waitText("Signed in as Bo")
    // Linking also stores the server address that was typed in.
    assertEquals(base, prefs.getString("server", null))
    // The peer now has two devices: its own and this newly linked one.
    assertEquals(2, runBlocking { bo.api.myDevices(base, bo.token) }.devices.size)
  }

  @Test fun makeALinkCodeThatAnotherDeviceUses() {
    signIn()
    tap("Account")
    tap("Link a device")
    waitText("Link code: ")
    val code = textOf("Link code: ").removePrefix("Link code: ")
    val other = WoxApi()
    // A separate WoxApi, with a key from its own "other" preferences, uses the code shown in the
    // UI. The link answers with the account signed in here.
    assertEquals("Ana", runBlocking { other.link(base, code, E2ee.publicKey(app.getSharedPreferences("other", 0))) }.user.name)
  }

  @Test fun revokingThisDeviceSignsOut() {
    signIn()
    tap("Account")
    waitText("Revoke")
    // A fresh sign-in lists only this device, so the one Revoke button signs this device out and
    // brings back the form with "Send code".
    tap("Revoke")
    waitText("Send code")
  }

  @Test fun profileSaveUpdatesTheUser() {
    signIn()
    tap("Account")
    type("Name", "Ana Maria")
    type("About", "Out hiking")
    tap("Save")
    waitText("Signed in as Ana Maria")
    // The saved about text is checked on the server using the token the app stored.
    assertEquals("Out hiking", runBlocking { WoxApi().me(base, prefs.getString("token", null)!!) }.about)
  }

  @Test fun logoutClearsTheSessionAndTellsTheServer() {
    val bo = Peer("+200", "Bo")
    signIn()
    // The peer opens a chat first, so it has somewhere to send to after logout.
    val chatId = runBlocking { bo.api.openChat(base, bo.token, "+100", null, null) }.id
    val token = prefs.getString("token", null)!!
    tap("Account")
    tap("Log out")
    waitText("Send code")
    assertEquals(null, prefs.getString("token", null))
    // Logout is also checked on the server: polling continues until the old token is rejected.
    ui.waitUntil(5_000) { runCatching { runBlocking { WoxApi().me(base, token) } }.exceptionOrNull() is UnauthorizedException }
    // The live socket closes with the session, so Bo's messages no longer reach this device.
    ui.waitUntil(5_000) { bo.send(chatId, "still there?"); runBlocking { bo.api.messages(base, bo.token, chatId) }.last().receipt == null }
  }

  @Test fun googleSignIn() {
    type("Server", base)
    // A null account makes the picker answer as if dismissed.
    GoogleStandIn.account = null
    tap("Sign in with Google")
    // Once the model stops being busy, no text mentioning Google sign-in may be shown, so a
    // dismissed picker shows no error.
    ui.waitUntil(10_000) { !model.busy }
    assertTrue(ui.onAllNodesWithText("Google sign-in", substring = true).fetchSemanticsNodes().isEmpty())
    GoogleStandIn.account = "cleo@example.com"
    tap("Sign in with Google")
    waitText("Status")
    val first = prefs.getString("user", null)
    tap("Account")
    tap("Log out")
    tap("Sign in with Google")
    waitText("Status")
    // A second Google sign-in with the same account restores the same stored user.
    assertEquals(first, prefs.getString("user", null))
  }

  @Test fun googleSignInNotSetUp() {
    // A second server is started on its own port. It answers that Google sign-in is not set up,
    // and it is stopped at the end.
    val off = WoxServer("")
    type("Server", "http://127.0.0.1:" + off.start())
    GoogleStandIn.account = "cleo@example.com"
    tap("Sign in with Google")
    waitText("Google sign-in is not set up")
    off.stop()
  }
}
