package app.rennelia

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.engine.okhttp.OkHttp
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.contentType
import io.ktor.serialization.kotlinx.json.json
import kotlinx.serialization.json.Json

class WoxApi {
    val http: HttpClient = HttpClient(OkHttp) {
        install(ContentNegotiation) {
            json(Json {
                // Extra response fields are skipped instead of failing decoding.
                ignoreUnknownKeys = true
                isLenient = true
            })
        }
    }

    // Posts a sealed message to a chat and returns the stored message; fails when the server reports an error.
    suspend fun sendSealed(server: String, token: String?, chatId: String, sealed: Sealed, type: String): Message {
        val resp = http.post("$server/v1/chats/$chatId/messages") {
            // With a null token, no Authorization header is sent.
            token?.let { header(HttpHeaders.Authorization, "Bearer $it") }
            contentType(ContentType.Application.Json)
            setBody(SendMessage(type, sealed))
        }
        // Any 4xx or 5xx status is a failure, while every status below 400 is decoded as a
        // MessageResponse.
        if (resp.status.value >= 400) {
            // Prefer the server's error field, fall back to the raw body text.
            val message = runCatching { resp.body<ApiError>().error }.getOrElse { resp.bodyAsText() }
            // Throws IllegalStateException, with a fixed message when the error text is blank.
            error(message.ifBlank { "Request failed" })
        }
        return resp.body<MessageResponse>().message
    }

}
