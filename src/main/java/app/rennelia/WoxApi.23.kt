package app.rennelia

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.engine.okhttp.OkHttp
import io.ktor.client.plugins.HttpTimeout
import io.ktor.client.request.header
import io.ktor.client.request.request
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import io.ktor.http.HttpMethod

// Thin wrapper around the Wox v1 API.
// Failures propagate to the caller as exceptions.
class WoxApi {

    val http = HttpClient(OkHttp) {
        expectSuccess = false            // we parse error bodies ourselves for richer messages
        install(HttpTimeout) {
            requestTimeoutMillis = 60_000
            connectTimeoutMillis = 5_000
            socketTimeoutMillis = 60_000
        }
    }

    /** /v1/status — returns the current status updates. */
    suspend fun status(server: String, token: String?): List<StatusUpdate> {
        // The path is appended directly, so server must not end with a slash.
        val res: HttpResponse = http.request(server + "/v1/status") {
            method = HttpMethod.Get
            if (token != null) header("Authorization", "Bearer $token")
        }
        // Any status below 400 counts as success; otherwise the message comes from the ApiError
        // body, falls back to the raw text when that fails to parse, and becomes "Request failed"
        // if blank.
        return when {
            res.status.value < 400 -> res.body<StatusResponse>().updates
            else -> throw IllegalStateException(
                runCatching { res.body<ApiError>().error }.getOrElse { res.bodyAsText() }.ifBlank { "Request failed" }
            )
        }
    }

}
