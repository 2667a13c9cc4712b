package app.rennelia

import kotlinx.coroutines.runBlocking
import kotlinx.serialization.encodeToString
import org.junit.Test

// A saved session: the cached chats show at once, then the server's list replaces them.
class RestoreTest : AppTest() {
  override fun beforeLaunch() {
    Peer("+200", "Bo")
    // Ana's session, saved as the app saves one.
    val ana = Peer("+100", "Ana", "wox")
    val json = ana.api.json
    val chat = runBlocking { ana.api.openChat(base, ana.token, "+200", null, null) }
    ana.prefs.edit().putString("server", base).putString("token", ana.token).putString("user", json.encodeToString(ana.auth.user)).commit()
    runBlocking { WoxDb.open(app).dao().replaceChats(listOf(CachedChat(chat.id, json.encodeToString(chat.copy(title = "Bo (cached)")), ""))) }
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
