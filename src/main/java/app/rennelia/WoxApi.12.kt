package app.rennelia

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.engine.okhttp.OkHttp
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.prepareRequest
import io.ktor.client.statement.bodyAsText
import io.ktor.http.HttpMethod
import io.ktor.serialization.kotlinx.json.json
import kotlinx.serialization.json.Json
import java.net.URLEncoder

class WoxApi {
    val http = HttpClient(OkHttp) {
        // Non-2xx responses come back as normal responses instead of throwing, so each method can
        // read the status and the error body itself.
        expectSuccess = false
        install(ContentNegotiation) {
            json(Json {
                // Extra fields from the server are skipped, and missing fields decode to their
                // defaults.
                ignoreUnknownKeys = true
                explicitNulls = false
            })
        }
    }

    // Builds and runs a request; status 400 and above fails with the server's error text.
    private suspend inline fun <reified T> send(
        server: String?,
        token: String?,
        path: String,
        method: HttpMethod,
        block: HttpRequestBuilder.() -> Unit = {}
    ): T {
        val response = http.prepareRequest(server + path) {
            this.method = method
            if (token != null) {
                header("Authorization", "Bearer $token")
            }
            // This runs after the method and header are set, so it can override them.
            block()
        }.execute()
        // Every status below 400 counts as success here, and 401 or 403 end as
        // IllegalStateException, not UnauthorizedException.
        if (response.status.value < 400) {
            return response.body()
        }
        // A body that isn't an ApiError falls back to the raw response text.
        val msg = runCatching { response.body<ApiError>().error }.getOrElse { response.bodyAsText() }
        throw IllegalStateException(msg.ifBlank { "Request failed" })
    }

    suspend fun search(server: String?, token: String?, query: String?): SearchResponse {
        // Form encoding turns "a b" into "a+b".
        return send(server, token, "/v1/search?q=" + URLEncoder.encode(query, "UTF-8"), HttpMethod.Get)
    }

    suspend fun channels(server: String, token: String): List<Channel> {
        val resp = http.get("$server/v1/channels") {
            header("Authorization", "Bearer $token")
        }
        when (resp.status.value) {
            in 200..299 -> return resp.body()
            // A rejected token gets its own type, apart from other failures.
            401, 403 -> throw UnauthorizedException()
            else -> {
                val msg = try { resp.body<ApiError>().error } catch (_: Exception) { resp.bodyAsText() }
                // A blank error body becomes the status, e.g. "HTTP 500".
                throw IllegalStateException(msg.ifBlank { "HTTP ${resp.status.value}" })
            }
        }
    }

    suspend fun logout(server: String, token: String) {
        val resp = http.post("$server/v1/auth/logout") {
            header("Authorization", "Bearer $token")
        }
        when (resp.status.value) {
            in 200..299 -> return
            401, 403 -> throw UnauthorizedException()
            else -> {
                val msg = try { resp.body<ApiError>().error } catch (_: Exception) { resp.bodyAsText() }
                throw IllegalStateException(msg.ifBlank { "HTTP ${resp.status.value}" })
            }
        }
    }

    suspend fun me(server: String, token: String): Me {
        val resp = http.get("$server/v1/me") {
            header("Authorization", "Bearer $token")
        }
        when (resp.status.value) {
            in 200..299 -> return resp.body()
            401, 403 -> throw UnauthorizedException()
            else -> {
                val msg = try { resp.body<ApiError>().error } catch (_: Exception) { resp.bodyAsText() }
                throw IllegalStateException(msg.ifBlank { "HTTP ${resp.status.value}" })
            }
        }
    }
}

class UnauthorizedException : RuntimeException("Unauthorized")
