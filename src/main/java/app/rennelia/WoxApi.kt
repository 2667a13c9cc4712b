package app.rennelia

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.engine.okhttp.OkHttp
import io.ktor.client.plugins.HttpTimeout
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.plugins.websocket.WebSockets
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.client.request.patch
import io.ktor.client.request.post
import io.ktor.client.request.prepareRequest
import io.ktor.client.request.request
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.HttpStatement
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpMethod
import io.ktor.http.contentType
import io.ktor.serialization.kotlinx.json.json
import java.io.UnsupportedEncodingException
import java.net.URLEncoder
import kotlinx.serialization.json.Json

/**
 * Client for the server's HTTP API. A failed response is turned into an error
 * carrying the server's message, or the raw body if that can't be read.
 */
// Thin wrapper around the Wox v1 API.
// Failures propagate to the caller as exceptions.
class WoxApi {
    /**
     * Unknown fields in server responses are ignored instead of failing decoding.
     */
    val json = Json {
        // Unknown server fields are skipped instead of failing decoding.
        ignoreUnknownKeys = true
        // Null properties are left out of encoded JSON rather than written as null.
        explicitNulls = false
    }
    val http: HttpClient = HttpClient(OkHttp) {
        // Non-2xx responses come back as normal responses instead of throwing, so each method can
        // read the status and the error body itself.
        expectSuccess = false
        install(ContentNegotiation) {
            // Bodies are encoded and decoded with the json instance in scope, not a default Json,
            // so its settings apply everywhere.
            json(json)
        }
        install(WebSockets)
        install(HttpTimeout) {
            requestTimeoutMillis = 60_000
            connectTimeoutMillis = 5_000
            socketTimeoutMillis = 60_000
        }
    }

    suspend fun otp(server: String, phone: String): OtpResponse {
        // Expects server without a trailing slash.
        val response = http.post("$server/v1/auth/otp") {
            contentType(ContentType.Application.Json)
            setBody(OtpBody(phone))
        }
        // Ktor returns 4xx/5xx responses without throwing by default, so this check keeps body()
        // from decoding an error payload as OtpResponse.
        if (response.status.value >= 400) {
            // Prefer the server's error message; fall back to the raw body text.
            throw IllegalStateException(
                runCatching { response.body<ApiError>().error }
                    .getOrElse { response.bodyAsText() }
                    .ifBlank { "Request failed" }
            )
        }
        return response.body()
    }

    suspend fun googleClientId(server: String): String {
        val response = http.get("$server/v1/auth/google")
        // Both 4xx and 5xx count as failures. Anything below 400 goes on to parse GoogleConfig.
        if (response.status.value >= 400) {
            val message = runCatching { response.body<ApiError>().error }.getOrElse { response.bodyAsText() }
            // A blank server message or empty body still throws, with generic text; error() raises
            // IllegalStateException.
            error(message.ifBlank { "Request failed" })
        }
        return response.body<GoogleConfig>().clientId
    }

    /**
     * Exchanges a Google ID token for an AuthResponse, and throws IllegalStateException when the
     * status is 400 or higher.
     */
    suspend fun google(server: String, idToken: String, publicKey: String): AuthResponse {
        val response = http.request {
            // The server is joined as given, so a trailing slash produces a double slash.
            url("$server/v1/auth/google")
            method = HttpMethod.Post
            contentType(ContentType.Application.Json)
            setBody(GoogleBody(idToken, DeviceBody("Android", publicKey)))
        }
        // On failure prefer the server's error message, then the raw body text
        if (response.status.value >= 400) error(runCatching { response.body<ApiError>().error }.getOrElse { response.bodyAsText() }.ifBlank { "Request failed" })
        return response.body()
    }

    /**
     * @param server base URL of the server; the request path is appended to it.
     */
    suspend fun verify(
        server: String, phone: String, code: String, name: String, publicKey: String,
    ): AuthResponse = send(server, "/v1/auth/verify", HttpMethod.Post) {
        buildVerifyRequest(this@WoxApi, phone, code, name, publicKey, this)
    }

    /**
     * Sends the request and decodes the body; a status of 400 or more throws with
     * the server's error message, the raw body, or "Request failed" when that is blank.
     */
    private suspend inline fun <reified T> send(
        server: String, path: String, method: HttpMethod, noinline block: HttpRequestBuilder.() -> Unit,
    ): T {
        val response = http.request(server + path) {
            this.method = method
            block()
        }
        if (response.status.value >= 400) {
            // If the body is not JSON shaped like ApiError, decoding throws and the raw text is used
            // instead.
            val message = runCatching { response.body<ApiError>().error }
                .getOrElse { response.bodyAsText() }
            error(message.ifBlank { "Request failed" })
        }
        return response.body()
    }

    private fun buildVerifyRequest(api: WoxApi, phone: String, code: String, name: String, publicKey: String, send: HttpRequestBuilder) { send.contentType(ContentType.Application.Json); send.setBody(VerifyBody(phone, code, name, DeviceBody("Android", publicKey))) }

    suspend fun link(server: String, code: String, publicKey: String): AuthResponse {
        val res = http.request("$server/v1/devices/link") { method = HttpMethod.Post; buildLinkRequest(this@WoxApi, code, publicKey, this) }
        // Any 4xx or 5xx status throws here, so callers only get a parsed AuthResponse when the
        // request succeeds.
        if (res.status.value >= 400) {
            // Prefer the server's error message, else the raw response text.
            val message = try { res.body<ApiError>().error } catch (e: Throwable) { res.bodyAsText() }
            // A blank error field or an empty body still gives a non-empty exception message.
            throw IllegalStateException(message.ifBlank { "Request failed" })
        }
        return res.body()
    }

    /**
     * The device type is always sent as "Android", with the link code and public key, as JSON.
     */
    private fun buildLinkRequest(api: WoxApi, code: String, publicKey: String, send: HttpRequestBuilder) { send.contentType(ContentType.Application.Json); send.setBody(LinkBody(code, "Android", publicKey)) }

    // Fetches the chat list; a failed request throws with the server's error text.
    suspend fun chats(server: String, token: String?): List<Chat> =
        send<ChatsResponse>(server, token, "/v1/chats", HttpMethod.Get).chats

    suspend fun openChat(server: String, token: String, phone: String, title: String?, phones: List<String>?): Chat =
        send<Chat>(server, token, "/v1/chats", HttpMethod.Post) {
            // The JSON content type is what lets ContentNegotiation serialize NewChat; without it
            // Ktor has no converter for the object body and the request fails.
            contentType(ContentType.Application.Json)
            setBody(NewChat(phone, title, phones))
        }

    // Responses with status 400 or above throw IllegalStateException carrying the server's error text
    suspend fun messages(server: String, token: String?, chatId: String): List<Message> =
        send<MessagesResponse>(server, token, "/v1/chats/$chatId/messages", HttpMethod.Get).messages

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

    // Posts a sealed message to a chat and returns the stored message; fails when the server reports an error.
    suspend fun sendSealed(server: String, token: String?, chatId: String, sealed: Sealed, type: String): Message {
        val resp = http.post("$server/v1/chats/$chatId/messages") {
            // With a null token, no Authorization header is sent.
            token?.let { header(HttpHeaders.Authorization, "Bearer $it") }
            sealedBody(type, sealed)
        }
        // Any 4xx or 5xx status is a failure, while every status below 400 is decoded as a
        // MessageResponse.
        if (resp.status.value >= 400) {
            // Prefer the server's error field, fall back to the raw body text.
            val message = runCatching { resp.body<ApiError>().error }.getOrElse { resp.bodyAsText() }
            // Throws IllegalStateException, with a fixed message when the error text is blank.
            error(message.ifBlank { "Request failed" })
        }
        return resp.body<MessageResponse>().message
    }

    // Request setup used by sendSealed: the sealed payload is sent as JSON.
    private fun HttpRequestBuilder.sealedBody(type: String, sealed: Sealed) {
        contentType(ContentType.Application.Json)
        setBody(
            Outgoing(
                type,
                sealed.body,
                iv = sealed.iv,
                ephemeralKey = sealed.ephemeralKey,
                keys = sealed.keys,
            )
        )
    }

    suspend fun syncContacts(server: String, token: String?, phones: List<String>): List<User> =
        request<UsersResponse>(server, token, HttpMethod.Post, "/v1/contacts/sync") {
            contentType(ContentType.Application.Json)
            setBody(mapOf("phones" to phones))
        }.users

    private suspend inline fun <reified T> request(
        server: String,
        token: String?,
        method: HttpMethod,
        path: String,
        noinline block: HttpRequestBuilder.() -> Unit = {}
    ): T {
        val response = http.request {
            // Joined as is, so a trailing slash on server doubles the slash.
            url("$server$path")
            this.method = method
            token?.let { header(HttpHeaders.Authorization, "Bearer $it") }
            // Runs after the defaults, so a caller's block can override the method or
            // Authorization header set above.
            block()
        }
        // Any status below 400, 3xx included, is decoded as T.
        if (response.status.value < 400) return response.body()
        // Prefer the server's error message; fall back to the raw body text.
        val message = runCatching { response.body<ApiError>().error }.getOrElse { response.bodyAsText() }
        // A blank message or empty body still gives a non-empty exception message.
        throw IllegalStateException(message.ifBlank { "Request failed" })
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

    suspend fun addMember(server: String, token: String?, chatId: String, phone: String) {
        val resp = http.post("$server/v1/chats/$chatId/members") {
            authed(token)
            contentType(ContentType.Application.Json)
            setBody(PhoneBody(phone))
        }
        if (resp.status.value >= 400) {
            // Prefer the server's error field; fall back to the raw body text.
            val msg = runCatching { resp.body<ApiError>().error }.getOrElse { resp.bodyAsText() }
            // Throws IllegalStateException, and a blank message becomes "Request failed".
            error(msg.ifBlank { "Request failed" })
        }
        resp.body<ChatResponse>()
    }

    private fun HttpRequestBuilder.authed(token: String?) {
        // A null token sends the request with no Authorization header at all.
        token?.let { header(HttpHeaders.Authorization, "Bearer $it") }
    }

    suspend fun removeMember(server: String, token: String?, chatId: String, userId: String) {
        val r = send<HttpResponse>(server, token, "/v1/chats/$chatId/members/$userId", HttpMethod.Delete)
        // Any status of 400 or more throws IllegalStateException, using a default message when the
        // server's message is blank.
        if (r.status.value >= 400) {
            val msg = try { r.body<ApiError>().error } catch (e: Throwable) { r.bodyAsText() }
            error(msg.ifBlank { "Request failed" })
        }
        r.body<ChatResponse>()
    }

    /** Leaves a chat; a failed request throws with the server's error message. */
    suspend fun leave(server: String, token: String?, chatId: String) {
        // The success body is decoded as ApiError and then discarded.
        send<ApiError>(server, token, "/v1/chats/$chatId/leave", HttpMethod.Post) {
            contentType(ContentType.Application.Json)
            setBody(Empty())
        }
    }

    private fun HttpRequestBuilder.disappearRequest(seconds: Int?) {
        // ContentNegotiation picks the JSON converter from this content type; without it the map
        // body has no serializer.
        contentType(ContentType.Application.Json)
        // A null seconds value is sent as JSON null, not left out of the body.
        setBody(mapOf("seconds" to seconds))
    }

    suspend fun disappear(server: String, token: String?, chatId: String?, seconds: Int?): Chat =
        request<ChatResponse>(server, token, HttpMethod.Patch, "/v1/chats/$chatId/disappear") {
            disappearRequest(seconds)
        }.chat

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

    // Deletes the device with the given id; an error status throws with the server's message.
    suspend fun revoke(server: String, token: String, id: String) {
        send<ApiError>(server, token, "/v1/devices/$id", HttpMethod.Delete)
    }

    suspend fun markRead(server: String, token: String?, chatId: String) {
        http.post("$server/v1/chats/$chatId/read") {
                // Without a token the request is sent with no Authorization header.
                if (token != null) header(HttpHeaders.Authorization, "Bearer $token")
                contentType(ContentType.Application.Json)
                setBody(Empty())
        }.unit()
    }

    // Fails with the server's error message on an error status; otherwise the body is still read as an ApiError.
    private suspend fun HttpResponse.unit() {
        // Any 4xx or 5xx status counts as a failure.
        if (status.value >= 400) {
            // If the error body does not parse as an ApiError, the raw response text becomes the
            // message instead.
            val message = try { body<ApiError>().error } catch (_: Throwable) { bodyAsText() }
            // A blank message is replaced so the thrown IllegalStateException always carries some
            // text.
            error(message.ifBlank { "Request failed" })
        }
        body<ApiError>()
    }

    /** /v1/status — returns the current status updates. */
    suspend fun status(server: String, token: String?): List<StatusUpdate> {
        // The path is appended directly, so server must not end with a slash.
        val res: HttpResponse = http.request(server + "/v1/status") {
            method = HttpMethod.Get
            if (token != null) header("Authorization", "Bearer $token")
        }
        // Any status below 400 counts as success; otherwise the message comes from the ApiError
        // body, falls back to the raw text when that fails to parse, and becomes "Request failed"
        // if blank.
        return when {
            res.status.value < 400 -> res.body<StatusResponse>().updates
            else -> throw IllegalStateException(
                runCatching { res.body<ApiError>().error }.getOrElse { res.bodyAsText() }.ifBlank { "Request failed" }
            )
        }
    }

    suspend fun postStatus(server: String, token: String?, body: String) {
        val response = http.post("${server}/v1/status") {
            // Without a token the request carries no Authorization header at all.
            token?.let { header("Authorization", "Bearer $it") }
            contentType(ContentType.Application.Json)
            // Serialized to JSON by the ContentNegotiation plugin installed on the client.
            setBody(Outgoing(type = "text", body = body))
        }
        // Any 4xx or 5xx status throws IllegalStateException; lower codes fall through.
        if (response.status.value >= 400) {
            // Prefer the server's error message; fall back to the raw body text.
            val message = runCatching { response.body<ApiError>().error }
                .getOrElse { response.bodyAsText() }
            // A blank message still yields a readable exception text.
            error(message.ifBlank { "Request failed" })
        }
        response.body<ApiError>()
    }

    /**
     * Fetches the call list from [server], sending [token] as a bearer token
     * when present. A response with status 400 or above throws
     * [IllegalStateException] with the server's error text.
     */
    suspend fun calls(server: String, token: String?): List<CallItem> {
        // [server] is joined as-is, so a trailing slash yields a doubled slash in the path.
        val response = http.prepareRequest(server + "/v1/calls") {
            method = HttpMethod.Get
            if (token != null) {
                header("Authorization", "Bearer $token")
            }
        }.execute()
        if (response.status.value >= 400) {
            // Prefer the structured error; fall back to the raw body text.
            val message = runCatching { response.body<ApiError>().error }
                .getOrElse { response.bodyAsText() }
            // A blank error field or empty body falls back to a fixed message, so the exception
            // text is never blank.
            throw IllegalStateException(message.ifBlank { "Request failed" })
        }
        return response.body<CallsResponse>().calls
    }

    suspend fun startCall(server: String, token: String?, chatId: String, video: Boolean): CallStart {
        val error = http.post("$server/v1/calls") {
            // A null token sends the request without an Authorization header.
            if (token != null) header(HttpHeaders.Authorization, "Bearer $token")
            contentType(ContentType.Application.Json)
            setBody(CallBody(chatId, video))
        }
        // Only 4xx and 5xx count as failures; any lower status is decoded as CallStart.
        if (error.status.value >= 400) {
            // Prefer the server's error message, fall back to the raw body text.
            val text = try { error.body<ApiError>().error } catch (_: Throwable) { error.bodyAsText() }
            // Throws IllegalStateException, with a generic message when the server text is blank.
            error(text.ifBlank { "Request failed" })
        }
        return error.body()
    }

    public suspend fun endCall(server: String, token: String?, id: String) {
        val response = http.post("$server/v1/calls/$id/end") {
            // A null token sends the request with no Authorization header.
            if (token != null) header(HttpHeaders.Authorization, "Bearer $token")
            contentType(ContentType.Application.Json)
            setBody(Empty())
        }
        // Any 4xx or 5xx status counts as failure; lower statuses reach the success path.
        if (response.status.value >= 400) {
            // Prefer the server's error message; fall back to the raw body text.
            val message = runCatching { response.body<ApiError>().error }
                .getOrElse { response.bodyAsText() }
            // A blank error field or empty body still gives a non-empty message.
            throw IllegalStateException(message.ifBlank { "Request failed" })
        }
        response.body<ApiError>()
    }

    // Sends a PATCH to the profile endpoint and returns the updated user.
    // On an error status, the server's error message is used, falling back to the raw body text.
    suspend fun saveProfile(server: String, token: String?, name: String, about: String): User {
        val response = http.patch("$server/v1/me") {
            // Without a token, the request is sent with no Authorization header.
            token?.let { header(HttpHeaders.Authorization, "Bearer $it") }
            contentType(ContentType.Application.Json)
            // A blank about becomes null, and because explicitNulls is false the field is left out
            // of the JSON entirely.
            setBody(ProfileBody(name = name, about = about.ifBlank { null }))
        }
        if (response.status.value >= 400) {
            // A body that does not parse as ApiError falls back to the raw text.
            val message = runCatching { response.body<ApiError>().error }.getOrElse { response.bodyAsText() }
            throw IllegalStateException(message.ifBlank { "Request failed" })
        }
        return response.body<UserResponse>().user
    }

    private inline fun <reified B> HttpRequestBuilder.json(body: B) {
        contentType(ContentType.Application.Json)
        setBody(body)
    }

    /** Builds the WebSocket URL for live updates, passing the token in the query. */
    @Throws(UnsupportedEncodingException::class)
    fun socketUrl(server: String, token: String): String {
        // Dropping one trailing slash keeps the path from starting with "//".
        val base = server.removeSuffix("/")
        val wsBase = when {
            base.startsWith("https://") -> "wss://" + base.removePrefix("https://")
            base.startsWith("http://") -> "ws://" + base.removePrefix("http://")
            else -> "ws://$base"
        }
        // Encoding the token keeps characters like "&" or "=" from splitting the query.
        return "$wsBase/v1/ws?token=${URLEncoder.encode(token, "UTF-8")}"
    }
}

class UnauthorizedException : RuntimeException("Unauthorized")
