package app.rennelia

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.engine.okhttp.OkHttp
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.header
import io.ktor.client.request.url
import io.ktor.client.statement.HttpStatement
import io.ktor.client.statement.bodyAsText
import io.ktor.http.HttpMethod
import io.ktor.serialization.kotlinx.json.json

class WoxApi {
    val http = HttpClient(OkHttp) {
        install(ContentNegotiation) {
            json(json)
        }
    }

    suspend fun stickers(server: String, token: String?): List<Sticker> {
        val builder = HttpRequestBuilder()
        // Plain concatenation, so server should not end with "/".
        builder.url(server + "/v1/stickers")
        builder.method = HttpMethod.Get
        // Without a token the request is sent unauthenticated.
        if (token != null) {
            builder.header("Authorization", "Bearer " + token)
        }
        val response = HttpStatement(builder, http).execute()
        // Any status below 400 counts as success and is parsed as StickersResponse.
        if (response.status.value < 400) {
            return response.body<StickersResponse>().stickers
        }
        // Prefer the server's error field; fall back to the raw body text.
        val message = runCatching { response.body<ApiError>().error }
            .getOrElse { response.bodyAsText() }
        // Throws IllegalStateException; a blank error field or empty body still yields a message.
        error(message.ifBlank { "Request failed" })
    }
}
