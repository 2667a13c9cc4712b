package app.rennelia

import io.ktor.client.HttpClient
import io.ktor.client.engine.okhttp.OkHttp
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.http.HttpMethod
import io.ktor.serialization.kotlinx.json.json
import kotlinx.serialization.json.Json

class WoxApi {
  val http = HttpClient(OkHttp) {
    install(ContentNegotiation) {
      // Response fields the model classes don't declare are skipped, so decoding doesn't fail when
      // the server adds new ones.
      json(Json { ignoreUnknownKeys = true })
    }
  }

  // Fetches the chat list; a failed request throws with the server's error text.
  suspend fun chats(server: String, token: String?): List<Chat> =
    send<ChatsResponse>(server, "/v1/chats", HttpMethod.Get, token).chats
}
