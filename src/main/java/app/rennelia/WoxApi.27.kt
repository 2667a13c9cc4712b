package app.rennelia

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.engine.okhttp.OkHttp
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.contentType

public class WoxApi {
    val http = HttpClient(OkHttp) { configureHttp() }

    public suspend fun endCall(server: String, token: String?, id: String) {
        val response = http.post("$server/v1/calls/$id/end") {
            // A null token sends the request with no Authorization header.
            if (token != null) header(HttpHeaders.Authorization, "Bearer $token")
            contentType(ContentType.Application.Json)
            setBody(Empty())
        }
        // Any 4xx or 5xx status counts as failure; lower statuses reach the success path.
        if (response.status.value >= 400) {
            // Prefer the server's error message; fall back to the raw body text.
            val message = runCatching { response.body<ApiError>().error }
                .getOrElse { response.bodyAsText() }
            // A blank error field or empty body still gives a non-empty message.
            throw IllegalStateException(message.ifBlank { "Request failed" })
        }
        response.body<ApiError>()
    }

}
