package app.rennelia

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.engine.okhttp.OkHttp
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.request.HttpRequestBuilder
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
        // Non-2xx responses do not throw here, so every call such as addMember must check the
        // status itself.
        expectSuccess = false
        install(ContentNegotiation) { json(json) }
    }

    suspend fun addMember(server: String, token: String?, chatId: String, phone: String) {
        val resp = http.post("$server/v1/chats/$chatId/members") {
            authed(token)
            contentType(ContentType.Application.Json)
            setBody(PhoneBody(phone))
        }
        if (resp.status.value >= 400) {
            // Prefer the server's error field; fall back to the raw body text.
            val msg = runCatching { resp.body<ApiError>().error }.getOrElse { resp.bodyAsText() }
            // Throws IllegalStateException, and a blank message becomes "Request failed".
            error(msg.ifBlank { "Request failed" })
        }
        resp.body<ChatResponse>()
    }

    private fun HttpRequestBuilder.authed(token: String?) {
        // A null token sends the request with no Authorization header at all.
        token?.let { header(HttpHeaders.Authorization, "Bearer $it") }
    }
}
