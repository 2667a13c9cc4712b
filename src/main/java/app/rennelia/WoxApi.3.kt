package app.rennelia

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.engine.okhttp.OkHttp
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.request.request
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.contentType
import io.ktor.serialization.kotlinx.json.json

class WoxApi {
    /**
     * JSON content negotiation lets setBody encode the request and body() decode replies.
     */
    val http = HttpClient(OkHttp) { install(ContentNegotiation) { json(json) } }

    /**
     * Exchanges a Google ID token for an AuthResponse, and throws IllegalStateException when the
     * status is 400 or higher.
     */
    suspend fun google(server: String, idToken: String, publicKey: String): AuthResponse {
        val response = http.request {
            // The server is joined as given, so a trailing slash produces a double slash.
            url("$server/v1/auth/google")
            method = HttpMethod.Post
            contentType(ContentType.Application.Json)
            setBody(GoogleBody(idToken, DeviceBody("Android", publicKey)))
        }
        // On failure prefer the server's error message, then the raw body text
        if (response.status.value >= 400) error(runCatching { response.body<ApiError>().error }.getOrElse { response.bodyAsText() }.ifBlank { "Request failed" })
        return response.body()
    }
}
