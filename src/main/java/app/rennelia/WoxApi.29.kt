package app.rennelia

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.engine.okhttp.OkHttp
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.header
import io.ktor.client.request.request
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpMethod
import io.ktor.http.contentType
import io.ktor.serialization.kotlinx.json.json

// This file holds part of the WoxApi class: the HTTP client field, the request
// builder for saving a profile, and the logout call with its error handling.
class WoxApi {
    val http = HttpClient(OkHttp) {
        install(ContentNegotiation) { json(json) }
    }

    suspend fun saveProfile(server: String, token: String?, name: String, about: String) =
        request<UserDto>(server, token, HttpMethod.Put, "/v1/me")
        {
            contentType(ContentType.Application.Json)
            setBody(ProfileBody(name, about))
        }

    suspend fun logout(server: String, token: String?) {
        // The success body is decoded as ApiError and discarded; only a failing status matters.
        request<ApiError>(server, token, HttpMethod.Post, "/v1/auth/logout")
        {
            contentType(ContentType.Application.Json)
            setBody(Empty())
        }
    }

    private suspend inline fun <reified T> request(
        server: String,
        token: String?,
        method: HttpMethod,
        path: String,
        noinline block: HttpRequestBuilder.() -> Unit = {}
    ): T {
        val response = http.request {
            // Joined as is, so a trailing slash on server doubles the slash.
            url("$server$path")
            this.method = method
            token?.let { header(HttpHeaders.Authorization, "Bearer $it") }
            // Runs after the defaults, so a caller's block can override the method or
            // Authorization header set above.
            block()
        }
        // Any status below 400, 3xx included, is decoded as T.
        if (response.status.value < 400) return response.body()
        // Prefer the server's error message; fall back to the raw body text.
        val message = runCatching { response.body<ApiError>().error }.getOrElse { response.bodyAsText() }
        // A blank message or empty body still gives a non-empty exception message.
        throw IllegalStateException(message.ifBlank { "Request failed" })
    }

}
