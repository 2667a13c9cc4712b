package app.rennelia

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.engine.okhttp.OkHttp
import io.ktor.client.statement.bodyAsText
import io.ktor.http.HttpMethod

class WoxApi {
    val http = HttpClient(OkHttp) {
    }

    suspend fun removeMember(server: String, token: String?, chatId: String, userId: String) {
        val r = send(HttpMethod.Delete, "/v1/chats/$chatId/members/$userId", server, token)
        // Any status of 400 or more throws IllegalStateException, using a default message when the
        // server's message is blank.
        if (r.status.value >= 400) {
            val msg = try { r.body<ApiError>().error } catch (e: Throwable) { r.bodyAsText() }
            error(msg.ifBlank { "Request failed" })
        }
        r.body<ChatResponse>()
    }

}
