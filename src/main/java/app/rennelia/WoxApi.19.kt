package app.rennelia

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.engine.okhttp.OkHttp
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.contentType

class WoxApi {
    val http: HttpClient = HttpClient(OkHttp) {
    }

    suspend fun linkCode(server: String, token: String?): CodeResponse {
        val resp = http.post("$server/v1/devices/code") {
            // A null token sends the request with no Authorization header.
            if (token != null) header("Authorization", "Bearer $token")
            contentType(ContentType.Application.Json)
            setBody(Empty())
        }
        // Any status of 400 or above throws IllegalStateException instead of returning; every
        // other status is parsed as CodeResponse.
        if (resp.status.value >= 400) {
            // Prefer the server's error message, fall back to the raw body text
            val msg = runCatching { resp.body<ApiError>().error }.getOrElse { resp.bodyAsText() }
            error(msg.ifBlank { "Request failed" })
        }
        return resp.body<CodeResponse>()
    }

}
