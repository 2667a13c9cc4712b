package app.rennelia

import kotlinx.coroutines.runBlocking
import kotlinx.serialization.encodeToString
import org.junit.Test

// A saved session: the cached chats show at once, then the server's list replaces them.
class RestoreTest : AppTest() {
  override fun beforeLaunch() {
    Peer("+200", "Bo")
    val prefs = app.getSharedPreferences("wox", 0)
    val api = WoxApi()
    val ana = runBlocking { api.verify(base, "+100", api.otp(base, "+100").debugCode!!, "Ana", E2ee.publicKey(prefs)) }
    E2ee.remember(prefs, ana.device.id)
    val chat = runBlocking { api.openChat(base, ana.token, "+200", null, null) }
    prefs.edit().putString("server", base).putString("token", ana.token).putString("user", api.json.encodeToString(ana.user)).commit()
    runBlocking { WoxDb.open(app).dao().replaceChats(listOf(CachedChat(chat.id, api.json.encodeToString(chat.copy(title = "Bo (cached)")), ""))) }
    server.stop()
  }

  @Test fun cachedChatsShowFirstThenRefresh() {
    waitText("Bo (cached)")
    server.start(base.substringAfterLast(":").toInt())
    tap("Bo (cached)")
    waitText("Back")
    tap("Back")
    gone("Bo (cached)")
    waitText("Bo")
  }
}
