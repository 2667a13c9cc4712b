package app.rennelia

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.engine.okhttp.OkHttp
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.request.header
import io.ktor.client.request.prepareRequest
import io.ktor.client.request.url
import io.ktor.client.statement.bodyAsText
import io.ktor.http.HttpMethod
import io.ktor.serialization.kotlinx.json.json
import kotlinx.serialization.json.Json

class WoxApi {
    val http: HttpClient = HttpClient(OkHttp) {
        install(ContentNegotiation) {
            json(
                Json {
                    // Absent JSON fields decode as null for nullable properties, and
                    // default-valued properties are still encoded.
                    explicitNulls = false
                    encodeDefaults = true
                },
            )
        }
    }

    suspend fun myDevices(server: String, token: String?): MyDevicesResponse {
        val response = http.prepareRequest {
            url("$server/v1/devices")
            method = HttpMethod.Get
            if (token != null) {
                header("Authorization", "Bearer $token")
            }
        }.execute()
        // Any status below 400, including 3xx, is parsed as MyDevicesResponse; 400 and above
        // throws IllegalStateException.
        if (response.status.value < 400) {
            return response.body<MyDevicesResponse>()
        }
        // Use the server's error message if the body parses as ApiError, else the raw body text.
        val message = runCatching { response.body<ApiError>().error }
            .getOrElse { response.bodyAsText() }
        // An empty or blank error body still yields a message.
        error(message.ifBlank { "Request failed" })
    }
}
