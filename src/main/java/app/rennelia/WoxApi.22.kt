package app.rennelia

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.engine.okhttp.OkHttp
import io.ktor.client.plugins.HttpTimeout
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.contentType
import io.ktor.serialization.kotlinx.json.json

class WoxApi {
    private val http = HttpClient(OkHttp) {
            install(HttpTimeout) {
                requestTimeoutMillis = 120_000
                socketTimeoutMillis = 120_000
                connectTimeoutMillis = 30_000
            }
            install(ContentNegotiation) { json(json) }
    }

    suspend fun markRead(server: String, token: String?, chatId: String) {
        http.post("$server/v1/chats/$chatId/read") {
                // Without a token the request is sent with no Authorization header.
                if (token != null) header(HttpHeaders.Authorization, "Bearer $token")
                contentType(ContentType.Application.Json)
                setBody(Empty())
        }.unit()
    }

    // Fails with the server's error message on an error status; otherwise the body is still read as an ApiError.
    private suspend fun HttpResponse.unit() {
        // Any 4xx or 5xx status counts as a failure.
        if (status.value >= 400) {
            // If the error body does not parse as an ApiError, the raw response text becomes the
            // message instead.
            val message = try { body<ApiError>().error } catch (_: Throwable) { bodyAsText() }
            // A blank message is replaced so the thrown IllegalStateException always carries some
            // text.
            error(message.ifBlank { "Request failed" })
        }
        body<ApiError>()
    }
}
