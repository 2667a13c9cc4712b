package app.rennelia

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.engine.okhttp.OkHttp
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.plugins.websocket.WebSockets
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.serialization.kotlinx.json.json
import kotlinx.serialization.json.Json

class WoxApi {
    /**
     * Unknown fields in server responses are ignored instead of failing decoding.
     */
    val json = Json { ignoreUnknownKeys = true }
    val http: HttpClient = HttpClient(OkHttp) {
        install(ContentNegotiation) { json(json) }
        install(WebSockets)
    }

    suspend fun otp(server: String, phone: String): OtpResponse {
        // Expects server without a trailing slash.
        val response = http.post("$server/v1/auth/otp") {
            contentType(ContentType.Application.Json)
            setBody(OtpBody(phone))
        }
        // Ktor returns 4xx/5xx responses without throwing by default, so this check keeps body()
        // from decoding an error payload as OtpResponse.
        if (response.status.value >= 400) {
            // Prefer the server's error message; fall back to the raw body text.
            throw IllegalStateException(
                runCatching { response.body<ApiError>().error }
                    .getOrElse { response.bodyAsText() }
                    .ifBlank { "Request failed" }
            )
        }
        return response.body()
    }

}
