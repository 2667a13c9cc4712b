package app.rennelia

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.engine.okhttp.OkHttp
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.serialization.kotlinx.json.json

class WoxApi {

    val http: HttpClient = HttpClient(OkHttp) {
        install(ContentNegotiation) { json(this@WoxApi.json) }
    }

    suspend fun postStatus(server: String, token: String?, body: String) {
        val response = http.post("${server}/v1/status") {
            // Without a token the request carries no Authorization header at all.
            token?.let { header("Authorization", "Bearer $it") }
            contentType(ContentType.Application.Json)
            // Serialized to JSON by the ContentNegotiation plugin installed on the client.
            setBody(Outgoing(type = "text", body = body))
        }
        // Any 4xx or 5xx status throws IllegalStateException; lower codes fall through.
        if (response.status.value >= 400) {
            // Prefer the server's error message; fall back to the raw body text.
            val message = runCatching { response.body<ApiError>().error }
                .getOrElse { response.bodyAsText() }
            // A blank message still yields a readable exception text.
            error(message.ifBlank { "Request failed" })
        }
        response.body<ApiError>()
    }
}
