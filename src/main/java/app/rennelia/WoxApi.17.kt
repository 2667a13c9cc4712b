package app.rennelia

import io.ktor.client.HttpClient
import io.ktor.client.engine.okhttp.OkHttp
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.plugins.websocket.WebSockets
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.contentType
import io.ktor.serialization.kotlinx.json.json

class WoxApi {
    val http = HttpClient(OkHttp) {
        install(WebSockets)
        install(ContentNegotiation) {
            json()
        }
    }

    private fun HttpRequestBuilder.disappearRequest(seconds: Int?) {
        // ContentNegotiation picks the JSON converter from this content type; without it the map
        // body has no serializer.
        contentType(ContentType.Application.Json)
        // A null seconds value is sent as JSON null, not left out of the body.
        setBody(mapOf("seconds" to seconds))
    }

    suspend fun disappear(server: String?, token: String?, chatId: String?, seconds: Int?): Chat =
        request<ChatResponse>(server, token, HttpMethod.Patch, "/v1/chats/$chatId/disappear") {
            disappearRequest(seconds)
        }.chat

}
