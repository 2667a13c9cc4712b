package app.rennelia

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.engine.okhttp.OkHttp
import io.ktor.client.request.get
import io.ktor.client.statement.bodyAsText

/**
 * Client for the server's HTTP API. A failed response is turned into an error
 * carrying the server's message, or the raw body if that can't be read.
 */
class WoxApi {
    val http = HttpClient(OkHttp) { configureHttp(this) }

    suspend fun googleClientId(server: String): String {
        val response = http.get("$server/v1/auth/google")
        // Both 4xx and 5xx count as failures. Anything below 400 goes on to parse GoogleConfig.
        if (response.status.value >= 400) {
            val message = runCatching { response.body<ApiError>().error }.getOrElse { response.bodyAsText() }
            // A blank server message or empty body still throws, with generic text; error() raises
            // IllegalStateException.
            error(message.ifBlank { "Request failed" })
        }
        return response.body<GoogleConfig>().clientId
    }

}
