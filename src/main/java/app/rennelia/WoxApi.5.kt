package app.rennelia

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.engine.okhttp.OkHttp
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.request
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.contentType

class WoxApi {
  val http = HttpClient(OkHttp) { configureHttp(this@WoxApi, this) }

  private fun buildVerifyRequest(api: WoxApi, phone: String, code: String, name: String, publicKey: String, send: HttpRequestBuilder) { send.contentType(ContentType.Application.Json); send.setBody(VerifyBody(phone, code, name, DeviceBody("Android", publicKey))) }

  suspend fun link(server: String, code: String, publicKey: String): AuthResponse {
    val res = http.request("$server/v1/devices/link") { method = HttpMethod.Post; buildLinkRequest(this@WoxApi, code, publicKey, this) }
    // Any 4xx or 5xx status throws here, so callers only get a parsed AuthResponse when the
    // request succeeds.
    if (res.status.value >= 400) {
      // Prefer the server's error message, else the raw response text.
      val message = try { res.body<ApiError>().error } catch (e: Throwable) { res.bodyAsText() }
      // A blank error field or an empty body still gives a non-empty exception message.
      throw IllegalStateException(message.ifBlank { "Request failed" })
    }
    return res.body()
  }

  /**
   * The device type is always sent as "Android", with the link code and public key, as JSON.
   */
  private fun buildLinkRequest(api: WoxApi, code: String, publicKey: String, send: HttpRequestBuilder) { send.contentType(ContentType.Application.Json); send.setBody(LinkBody(code, "Android", publicKey)) }
}
