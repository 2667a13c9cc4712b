package app.rennelia

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.engine.okhttp.OkHttp
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.plugins.websocket.WebSockets
import io.ktor.client.request.header
import io.ktor.client.request.patch
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.contentType
import io.ktor.serialization.kotlinx.json.json
import kotlinx.serialization.json.Json

class WoxApi {
    val http = HttpClient(OkHttp) {
        // Error statuses do not throw here, so callers must check the status themselves, as
        // saveProfile does.
        expectSuccess = false
        install(WebSockets)
        install(ContentNegotiation) {
            json(Json {
                ignoreUnknownKeys = true
                encodeDefaults = true
                explicitNulls = false
            })
        }
    }

    // Sends a PATCH to the profile endpoint and returns the updated user.
    // On an error status, the server's error message is used, falling back to the raw body text.
    suspend fun saveProfile(server: String, token: String?, name: String, about: String): User {
        val response = http.patch("$server/v1/me") {
            // Without a token, the request is sent with no Authorization header.
            token?.let { header(HttpHeaders.Authorization, "Bearer $it") }
            contentType(ContentType.Application.Json)
            // A blank about becomes null, and because explicitNulls is false the field is left out
            // of the JSON entirely.
            setBody(ProfileUpdateRequest(name = name, about = about.ifBlank { null }))
        }
        if (response.status.value >= 400) {
            // A body that does not parse as ApiError falls back to the raw text.
            val message = runCatching { response.body<ApiError>().error }.getOrElse { response.bodyAsText() }
            throw IllegalStateException(message.ifBlank { "Request failed" })
        }
        return response.body<UserResponse>().user
    }
}
