package app.rennelia

import io.ktor.client.HttpClient
import io.ktor.client.engine.okhttp.OkHttp
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.http.HttpMethod
import io.ktor.serialization.kotlinx.json.json

class WoxApi {
    val http = HttpClient(OkHttp) {
        install(ContentNegotiation) {
            // Bodies are encoded and decoded with the json instance in scope, not a default Json,
            // so its settings apply everywhere.
            json(json)
        }
    }

    // Deletes the device with the given id; an error status throws with the server's message.
    suspend fun revoke(server: String, token: String, id: String) {
        send<ApiError>(server, token, "/v1/devices/$id", HttpMethod.Delete)
    }

}
