package app.rennelia

import io.ktor.client.call.body
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.header
import io.ktor.client.request.request
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.contentType
import java.io.UnsupportedEncodingException
import java.net.URLEncoder
import kotlinx.serialization.json.Json

class WoxApi {
    private val json = Json(from = Json.Default) { configureJson(this) }

    /** Sends a request and decodes the body; error statuses throw with the server's message. */
    private suspend inline fun <reified T : Any> send(server: String, token: String?, path: String, method: HttpMethod, noinline fill: HttpRequestBuilder.() -> Unit = {}): T {
        val response = http.request(server + path) {
            this.method = method
            if (token != null) header("Authorization", "Bearer $token")
            fill()
        }
        // Any status of 400 or above throws an IllegalStateException.
        if (response.status.value >= 400) {
            val message = try {
                // If the error body is not an ApiError JSON object, the raw text is used as the
                // message instead.
                response.body<ApiError>().error
            } catch (e: Throwable) {
                response.bodyAsText()
            }
            error(message.ifBlank { "Request failed" })
        }
        return response.body<T>()
    }

    private inline fun <reified B> HttpRequestBuilder.json(body: B) {
        contentType(ContentType.Application.Json)
        setBody(body)
    }

    /** Builds the WebSocket URL for live updates, passing the token in the query. */
    @Throws(UnsupportedEncodingException::class)
    fun socketUrl(server: String, token: String): String {
        // Dropping one trailing slash keeps the path from starting with "//".
        val base = server.removeSuffix("/")
        val wsBase = when {
            base.startsWith("https://") -> "wss://" + base.removePrefix("https://")
            base.startsWith("http://") -> "ws://" + base.removePrefix("http://")
            else -> "ws://$base"
        }
        // Encoding the token keeps characters like "&" or "=" from splitting the query.
        return "$wsBase/v1/ws?token=${URLEncoder.encode(token, "UTF-8")}"
    }
}
