package app.rennelia

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.engine.okhttp.OkHttp
import io.ktor.client.request.header
import io.ktor.client.request.prepareRequest
import io.ktor.client.statement.bodyAsText
import io.ktor.http.HttpMethod

class WoxApi {
    val http = HttpClient(OkHttp) {
    }

    /**
     * Fetches the call list from [server], sending [token] as a bearer token
     * when present. A response with status 400 or above throws
     * [IllegalStateException] with the server's error text.
     */
    suspend fun calls(server: String, token: String?): List<CallItem> {
        // [server] is joined as-is, so a trailing slash yields a doubled slash in the path.
        val response = http.prepareRequest(server + "/v1/calls") {
            method = HttpMethod.Get
            if (token != null) {
                header("Authorization", "Bearer $token")
            }
        }.execute()
        if (response.status.value >= 400) {
            // Prefer the structured error; fall back to the raw body text.
            val message = runCatching { response.body<ApiError>().error }
                .getOrElse { response.bodyAsText() }
            // A blank error field or empty body falls back to a fixed message, so the exception
            // text is never blank.
            throw IllegalStateException(message.ifBlank { "Request failed" })
        }
        return response.body<CallsResponse>().calls
    }

}
