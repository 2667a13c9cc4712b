package app.rennelia

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.engine.okhttp.OkHttp
import io.ktor.client.plugins.DefaultRequest
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.plugins.logging.LogLevel
import io.ktor.client.plugins.logging.Logger
import io.ktor.client.plugins.logging.Logging
import io.ktor.client.plugins.logging.DEFAULT
import io.ktor.client.plugins.websocket.WebSockets
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.client.statement.bodyAsText
import io.ktor.serialization.kotlinx.json.json

class WoxApi {
    val http = HttpClient(OkHttp) {
        install(ContentNegotiation) { json(wJson) }
        install(WebSockets)
        install(DefaultRequest) {
            header("X-Wox-Client", "App")
            header("User-Agent", "RenneLia/0.1 (App)")
        }
        install(Logging) { logger = Logger.DEFAULT; level = LogLevel.INFO }
    }

    suspend fun openChat(server: String, token: String?, phone: String, title: String, phones: List<String>): Chat {
        val res = http.post {
            url("$server/v1/chats")
            // With a null token the request goes out without an Authorization header.
            if (token != null) header("Authorization", "Bearer $token")
            setBody(CreateChatRequest(phone, title, phones))
        }
        // Any status of 400 or more ends in error(), which throws IllegalStateException, so
        // callers only ever receive a parsed Chat.
        if (res.status.value >= 400) {
            // Prefer the server's error message, fall back to the raw body text
            val msg = res.runCatching { this.body<ApiError>().error }.getOrElse { res.bodyAsText() }
            // A blank error field or empty body becomes a fixed message, so the exception text is
            // never empty.
            error(msg.ifBlank { "Request failed" })
        }
        return res.body<ChatResponse>().chat
    }
}
