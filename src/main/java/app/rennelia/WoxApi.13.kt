package app.rennelia

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.engine.okhttp.OkHttp
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.header
import io.ktor.client.request.request
import io.ktor.client.statement.bodyAsText
import io.ktor.http.HttpMethod

class WoxApi {
    val http = HttpClient(OkHttp) {

    }

    // Loads the member list of a chat.
    suspend fun members(server: String, token: String, chatId: String): List<Member> =
        send<MembersResponse>(server, token, HttpMethod.Get, "/v1/chats/$chatId/members").members

    // A status of 400 or above becomes an IllegalStateException carrying the server's error text.
    private suspend inline fun <reified T> send(server: String, token: String?, method: HttpMethod, path: String, noinline block: HttpRequestBuilder.() -> Unit = {}): T {
        val response = http.request("$server$path") {
            this.method = method
            // A null token omits the Authorization header.
            token?.let { header("Authorization", "Bearer $it") }
            // Runs last, so the caller's block can override method or headers.
            block()
        }
        if (response.status.value >= 400) {
            // A body that doesn't parse as ApiError falls back to raw text, so plain or HTML
            // errors still surface.
            val err = runCatching { response.body<ApiError>().error }.getOrElse { response.bodyAsText() }
            // A blank error body gets a generic message instead.
            error(err.ifBlank { "Request failed" })
        }
        return response.body()
    }
}
