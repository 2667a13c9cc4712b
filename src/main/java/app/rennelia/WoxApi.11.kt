package app.rennelia

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.engine.okhttp.OkHttp
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.header
import io.ktor.client.request.request
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpMethod
import io.ktor.http.contentType
import io.ktor.serialization.kotlinx.json.json

class WoxApi {
    val http = HttpClient(OkHttp) {
        install(ContentNegotiation) { json() }
    }

    // Request setup used by sendSealed: the sealed payload is sent as JSON.
    private fun HttpRequestBuilder.sealedBody(type: String, sealed: Sealed) {
        contentType(ContentType.Application.Json)
        setBody(
            Outgoing(
                type,
                sealed.body,
                iv = sealed.iv,
                ephemeralKey = sealed.ephemeralKey,
                keys = sealed.keys,
            )
        )
    }

    suspend fun syncContacts(server: String, token: String?, phones: List<String>): List<User> =
        request<UsersResponse>(server, token, HttpMethod.Post, "/v1/contacts/sync") {
            contentType(ContentType.Application.Json)
            setBody(mapOf("phones" to phones))
        }.users

    /**
     * Inline with reified T so body<T>() knows the target type at runtime.
     */
    private suspend inline fun <reified T> request(
        server: String,
        token: String?,
        method: HttpMethod,
        path: String,
        builder: HttpRequestBuilder.() -> Unit = {},
    ): T {
        // Server and path are joined as-is, so a trailing slash on server doubles the slash.
        val response = http.request("$server$path") {
            this.method = method
            // A null token sends no Authorization header.
            if (token != null) header(HttpHeaders.Authorization, "Bearer $token")
            // Runs after the method and auth header are set, so a builder can override either.
            builder()
        }
        // Any status of 400 or above fails; every lower status is parsed as T.
        if (response.status.value >= 400) {
            // Prefer the server's error message; fall back to the raw body text.
            val message = runCatching { response.body<ApiError>().error }.getOrElse { response.bodyAsText() }
            // error() throws IllegalStateException; a blank message becomes "Request failed".
            error(message.ifBlank { "Request failed" })
        }
        return response.body()
    }
}
