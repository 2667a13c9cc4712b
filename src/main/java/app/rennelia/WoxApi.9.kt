package app.rennelia

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.engine.okhttp.OkHttp
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.request.header
import io.ktor.client.request.request
import io.ktor.client.statement.bodyAsText
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpMethod
import io.ktor.serialization.kotlinx.json.json
import kotlinx.serialization.json.Json

class WoxApi {
    val http = HttpClient(OkHttp) {
        install(ContentNegotiation) {
            json(Json {
                // Unknown server fields are skipped instead of failing decoding.
                ignoreUnknownKeys = true
                encodeDefaults = true
                // Null properties are left out of encoded JSON rather than written as null.
                explicitNulls = false
            })
        }
    }

    suspend fun devicesFor(server: String, token: String?, chatId: String): List<DeviceKey> {
        val resp = http.request("${server}/v1/chats/${chatId}/devices") {
            method = HttpMethod.Get
            // A null token sends the request without an Authorization header.
            if (token != null) header(HttpHeaders.Authorization, "Bearer $token")
        }
        if (resp.status.value >= 400) {
            // Prefer the server's error message, fall back to the raw body text
            val msg = runCatching { resp.body<ApiError>().error }.getOrElse { resp.bodyAsText() }
            // Blank server messages still throw, with a generic text instead.
            error(msg.ifBlank { "Request failed" })
        }
        return resp.body<DevicesResponse>().devices
    }

}
