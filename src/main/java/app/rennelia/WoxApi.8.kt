package app.rennelia

import io.ktor.client.HttpClient
import io.ktor.client.engine.okhttp.OkHttp
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.contentType
import io.ktor.serialization.kotlinx.json.json

class WoxApi {
    val http: HttpClient = HttpClient(OkHttp) {
        install(ContentNegotiation) {
            // Request bodies and decoded responses both go through this one Json configuration.
            json(json)
        }
    }

    suspend fun openChat(server: String, token: String, phone: String, title: String?, phones: List<String>): ChatReference =
        send<ChatReference>(server, token, "/v1/chats", HttpMethod.Post) {
            // The JSON content type is what lets ContentNegotiation serialize NewChat; without it
            // Ktor has no converter for the object body and the request fails.
            contentType(ContentType.Application.Json)
            setBody(NewChat(phone, title, phones))
        }

    // Responses with status 400 or above throw IllegalStateException carrying the server's error text
    suspend fun messages(server: String, token: String?, chatId: String): List<Message> =
        send<MessagesResponse>(server, token, "/v1/chats/$chatId/messages", HttpMethod.Get).messages

}
