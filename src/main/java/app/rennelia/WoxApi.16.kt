package app.rennelia

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.engine.okhttp.OkHttp
import io.ktor.client.plugins.websocket.WebSockets
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.header
import io.ktor.client.request.request
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpMethod
import io.ktor.http.contentType

class WoxApi {
  val http = HttpClient(OkHttp) {
    install(WebSockets)
  }

  // Sends a request to the server; a status of 400 or above throws with the server's
  // error message, or the raw body text when that cannot be read.
  private suspend inline fun <reified R : Any> send(
    server: String,
    token: String?,
    path: String,
    method: HttpMethod,
    noinline block: HttpRequestBuilder.() -> Unit
  ): R {
    val resp = http.request {
      // Plain concatenation: paths start with "/", so a server ending in "/" yields "//v1/...".
      url(server + path)
      this.method = method
      // A null token sends the request with no Authorization header.
      if (token != null) header(HttpHeaders.Authorization, "Bearer $token")
      // The caller's block runs last, so it can override the method and add headers.
      block()
    }
    if (resp.status.value >= 400) {
      val msg = runCatching { resp.body<ApiError>().error }.getOrElse { resp.bodyAsText() }
      throw IllegalStateException(msg.ifBlank { "Request failed" })
    }
    return resp.body()
  }

  /** Leaves a chat; a failed request throws with the server's error message. */
  suspend fun leave(server: String, token: String?, chatId: String) {
    // The success body is decoded as ApiError and then discarded.
    send<ApiError>(server, token, "/v1/chats/$chatId/leave", HttpMethod.Post) {
      contentType(ContentType.Application.Json)
      setBody(Empty())
    }
  }
}
