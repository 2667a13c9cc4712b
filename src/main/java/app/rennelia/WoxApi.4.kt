package app.rennelia

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.engine.okhttp.OkHttp
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.request
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.contentType
import io.ktor.serialization.kotlinx.json.json
import kotlinx.serialization.json.Json

/**
 * Holds the HTTP client and the verify call, which posts the verification
 * request and returns the auth response, or throws with the server's error message.
 */
class WoxApi {
  val http = HttpClient(OkHttp) {
    // Response fields the models lack are ignored instead of failing decoding.
    install(ContentNegotiation) { json(Json { ignoreUnknownKeys = true }) }
  }

  /**
   * @param server base URL of the server; the request path is appended to it.
   */
  suspend fun verify(
    server: String, phone: String, code: String, name: String, publicKey: String,
  ): AuthResponse = send(server, "/v1/auth/verify", HttpMethod.Post) {
    // ContentNegotiation serializes the VerifyRequest object only when a JSON content type is set.
    contentType(ContentType.Application.Json)
    setBody(VerifyRequest(phone, code, name, publicKey))
  }

  /**
   * Sends the request and decodes the body; a status of 400 or more throws with
   * the server's error message, the raw body, or "Request failed" when that is blank.
   */
  private suspend inline fun <reified T> send(
    server: String, path: String, method: HttpMethod, noinline block: HttpRequestBuilder.() -> Unit,
  ): T {
    val response = http.request(server + path) {
      this.method = method
      block()
    }
    if (response.status.value >= 400) {
      // If the body is not JSON shaped like ApiError, decoding throws and the raw text is used
      // instead.
      val message = runCatching { response.body<ApiError>().error }
        .getOrElse { response.bodyAsText() }
      error(message.ifBlank { "Request failed" })
    }
    return response.body()
  }
}
