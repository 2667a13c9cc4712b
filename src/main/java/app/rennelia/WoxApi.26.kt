package app.rennelia

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.engine.okhttp.OkHttp
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.plugins.websocket.WebSockets
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.contentType
import io.ktor.serialization.kotlinx.json.json

class WoxApi {
    val http = HttpClient(OkHttp) {
        install(WebSockets)
        // JSON negotiation encodes CallBody and decodes CallStart and ApiError.
        install(ContentNegotiation) { json() }
    }

    suspend fun startCall(server: String, token: String?, chatId: String, video: Boolean): CallStart {
        val error = http.post("$server/v1/calls") {
            // A null token sends the request without an Authorization header.
            if (token != null) header(HttpHeaders.Authorization, "Bearer $token")
            contentType(ContentType.Application.Json)
            setBody(CallBody(chatId, video))
        }
        // Only 4xx and 5xx count as failures; any lower status is decoded as CallStart.
        if (error.status.value >= 400) {
            // Prefer the server's error message, fall back to the raw body text.
            val text = try { error.body<ApiError>().error } catch (_: Throwable) { error.bodyAsText() }
            // Throws IllegalStateException, with a generic message when the server text is blank.
            error(text.ifBlank { "Request failed" })
        }
        return error.body()
    }
}
