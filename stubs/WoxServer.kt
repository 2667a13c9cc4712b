// Stand-in for the app's server, which can't be had here: a small working replacement with the
// endpoints WoxApi calls and the live socket, its state in memory. It stores sealed message fields
// as sent and can't read them. Start: see README.md.
package app.rennelia.stubs

import app.rennelia.ApiError
import app.rennelia.AuthResponse
import app.rennelia.CallBody
import app.rennelia.CallItem
import app.rennelia.CallStart
import app.rennelia.CallsResponse
import app.rennelia.Channel
import app.rennelia.Chat
import app.rennelia.ChatResponse
import app.rennelia.ChatsResponse
import app.rennelia.CodeResponse
import app.rennelia.DeviceKey
import app.rennelia.DeviceRef
import app.rennelia.DevicesResponse
import app.rennelia.GoogleBody
import app.rennelia.GoogleConfig
import app.rennelia.LastMessage
import app.rennelia.LinkBody
import app.rennelia.LinkedDevice
import app.rennelia.Me
import app.rennelia.Member
import app.rennelia.MembersResponse
import app.rennelia.Message
import app.rennelia.MessageResponse
import app.rennelia.MessagesResponse
import app.rennelia.MyDevicesResponse
import app.rennelia.NewChat
import app.rennelia.OtpBody
import app.rennelia.OtpResponse
import app.rennelia.Outgoing
import app.rennelia.PhoneBody
import app.rennelia.ProfileBody
import app.rennelia.SearchResponse
import app.rennelia.StartedCall
import app.rennelia.StatusItem
import app.rennelia.StatusResponse
import app.rennelia.StatusUpdate
import app.rennelia.StatusUser
import app.rennelia.Sticker
import app.rennelia.StickersResponse
import app.rennelia.User
import app.rennelia.UserResponse
import app.rennelia.UsersResponse
import app.rennelia.VerifyBody
import io.ktor.http.HttpStatusCode
import io.ktor.serialization.kotlinx.json.json
import io.ktor.server.application.ApplicationCall
import io.ktor.server.application.ApplicationCallPipeline
import io.ktor.server.application.call
import io.ktor.server.application.install
import io.ktor.server.cio.CIO
import io.ktor.server.engine.EmbeddedServer
import io.ktor.server.engine.embeddedServer
import io.ktor.server.plugins.contentnegotiation.ContentNegotiation
import io.ktor.server.request.path
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import io.ktor.server.routing.delete
import io.ktor.server.routing.get
import io.ktor.server.routing.patch
import io.ktor.server.routing.post
import io.ktor.server.routing.routing
import io.ktor.server.websocket.DefaultWebSocketServerSession
import io.ktor.server.websocket.WebSockets
import io.ktor.server.websocket.webSocket
import io.ktor.websocket.Frame
import io.ktor.websocket.close
import io.ktor.websocket.readText
import java.security.SecureRandom
import java.time.Instant
import java.util.Base64
import java.util.UUID
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

/** Starts the stand-in on 127.0.0.1: port from the first argument (default 8080), Google client id from the second or WOX_GOOGLE_CLIENT_ID. */
fun main(args: Array<String>) {
  val port = args.getOrNull(0)?.toInt() ?: 8080
  val clientId = args.getOrNull(1) ?: System.getenv("WOX_GOOGLE_CLIENT_ID") ?: ""
  println("Stand-in server on http://127.0.0.1:" + WoxServer(clientId).start(port))
  Thread.currentThread().join()
}

private class Failure(val status: HttpStatusCode, message: String) : Exception(message)

private fun fail(message: String, status: HttpStatusCode = HttpStatusCode.BadRequest): Nothing = throw Failure(status, message)

class WoxServer(private val googleClientId: String = "") {
  private class Device(val id: String, val userId: String, val name: String, val publicKey: String, var lastSeen: String)
  private class Room(val id: String, val type: String, val title: String, val roles: MutableMap<String, String>, var timer: Int? = null)
  private class Call(val id: String, val chatId: String, val callerId: String, val video: Boolean, val startedAt: String, var endedAt: String? = null)
  private class Posted(val message: Message, var delivered: Boolean = false, val readBy: MutableSet<String> = mutableSetOf())
  private class Session(val user: User, val device: Device, val token: String)

  private val lock = Any()
  private val random = SecureRandom()
  private val users = mutableMapOf<String, User>()
  private val googleUsers = mutableMapOf<String, String>()
  private val codes = mutableMapOf<String, String>()
  private val linkCodes = mutableMapOf<String, String>()
  private val devices = mutableMapOf<String, Device>()
  private val tokens = mutableMapOf<String, String>()
  private val rooms = mutableMapOf<String, Room>()
  private val posted = mutableListOf<Posted>()
  private val status = mutableListOf<Pair<String, StatusItem>>()
  private val calls = mutableMapOf<String, Call>()
  private val sockets = mutableMapOf<String, MutableList<DefaultWebSocketServerSession>>()
  private val stickers = listOf(Sticker("wave", "Waving hand"), Sticker("heart", "Red heart"), Sticker("cat", "Sleepy cat"))
  private val json = Json { ignoreUnknownKeys = true; explicitNulls = false }
  private var server: EmbeddedServer<*, *>? = null

  /** Starts on 127.0.0.1 (port 0 takes a free one) and returns the port. */
  fun start(port: Int = 0): Int {
    val engine = embeddedServer(CIO, port = port, host = "127.0.0.1") {
      install(ContentNegotiation) { json(json) }
      install(WebSockets)
      // A socket with an unknown token is refused before the upgrade, as any other call is.
      intercept(ApplicationCallPipeline.Plugins) {
        if (call.request.path() == "/v1/ws" && !synchronized(lock) { tokens.containsKey(call.request.queryParameters["token"].orEmpty()) }) {
          call.respond(HttpStatusCode.Unauthorized, ApiError("Your session has ended, sign in again"))
          finish()
        }
      }
      routing { routes() }
    }
    server = engine
    engine.start(wait = false)
    return runBlocking { engine.engine.resolvedConnectors().first().port }
  }

  fun stop() {
    server?.stop(0, 0)
  }

  private fun now() = Instant.now().toString()

  private fun id() = UUID.randomUUID().toString()

  private fun digits(n: Int) = (1..n).joinToString("") { random.nextInt(10).toString() }

  private fun route(block: suspend RoutingContext.() -> Unit): suspend RoutingContext.() -> Unit = {
    try {
      block()
    } catch (e: Failure) {
      call.respond(e.status, ApiError(e.message ?: "Request failed"))
    }
  }

  private fun ApplicationCall.session(): Session {
    val token = request.headers["Authorization"]?.removePrefix("Bearer ")?.trim()
    return synchronized(lock) { token?.let(::sessionOf) } ?: fail("Your session has ended, sign in again", HttpStatusCode.Unauthorized)
  }

  private fun sessionOf(token: String): Session? {
    val device = tokens[token]?.let(devices::get) ?: return null
    device.lastSeen = now()
    return Session(users.getValue(device.userId), device, token)
  }

  private fun signIn(userId: String, name: String, publicKey: String): AuthResponse {
    val made = Device(id(), userId, name, publicKey, now())
    devices[made.id] = made
    val token = id()
    tokens[token] = made.id
    return AuthResponse(token, users.getValue(userId), DeviceRef(made.id, made.name))
  }

  private fun byPhone(phone: String): User =
    users.values.firstOrNull { it.phone == phone.trim() } ?: fail("No account has the number $phone", HttpStatusCode.NotFound)

  private fun newUser(name: String, phone: String?): User = User(id(), name, phone).also { users[it.id] = it }

  private fun room(s: Session, id: String?): Room =
    synchronized(lock) { rooms[id]?.takeIf { s.user.id in it.roles } } ?: fail("Chat not found", HttpStatusCode.NotFound)

  private fun live(chatId: String): List<Posted> {
    posted.removeAll { p -> p.message.expiresAt?.let { Instant.parse(it).isBefore(Instant.now()) } == true }
    return posted.filter { it.message.chatId == chatId }
  }

  private fun seenBy(p: Posted, userId: String): Message = if (p.message.senderId != userId) p.message else
    p.message.copy(receipt = if (p.readBy.isNotEmpty()) "read" else if (p.delivered) "delivered" else null)

  private fun chatFor(room: Room, userId: String): Chat = synchronized(lock) {
    val thread = live(room.id)
    val title = if (room.type == "group") room.title else room.roles.keys.firstOrNull { it != userId }?.let { users[it]?.name } ?: room.title
    val last = thread.lastOrNull()?.message?.let { LastMessage(it.id, it.type, it.body, it.senderId, it.createdAt, false, it.iv, it.ephemeralKey, it.keys) }
    Chat(room.id, room.type, title, last, thread.count { it.message.senderId != userId && userId !in it.readBy }, room.timer)
  }

  /** Sends one event to every open socket of the given users; returns the users reached. */
  private fun push(userIds: Collection<String>, event: JsonObject): Set<String> {
    val text = event.toString()
    return synchronized(lock) {
      devices.values.filter { it.userId in userIds }.flatMap { d -> sockets[d.id].orEmpty().map { d.userId to it } }
        .filter { (_, socket) -> socket.outgoing.trySend(Frame.Text(text)).isSuccess }.map { it.first }.toSet()
    }
  }

  private fun receipt(p: Posted, status: String) = push(listOf(p.message.senderId), buildJsonObject {
    put("type", "receipt"); put("messageId", p.message.id); put("status", status)
  })

  private fun endSessions(deviceIds: Collection<String>) {
    val closing = synchronized(lock) {
      tokens.values.removeAll { it in deviceIds }
      deviceIds.flatMap { sockets.remove(it).orEmpty() }
    }
    closing.forEach { runBlocking { it.close() } }
  }

  private fun io.ktor.server.routing.Routing.routes() {
    post("/v1/auth/otp", route {
      val phone = call.receive<OtpBody>().phone.trim()
      if (phone.isEmpty()) fail("Enter a phone number")
      val code = digits(6)
      synchronized(lock) { codes[phone] = code }
      call.respond(OtpResponse(true, code))
    })
    post("/v1/auth/verify", route {
      val body = call.receive<VerifyBody>()
      val phone = body.phone.trim()
      val auth = synchronized(lock) {
        if (codes[phone] == null || codes[phone] != body.code.trim()) fail("That code is not right")
        codes.remove(phone)
        val user = users.values.firstOrNull { it.phone == phone } ?: newUser(body.name.ifBlank { phone }, phone)
        signIn(user.id, body.device.name, body.device.publicKey)
      }
      call.respond(auth)
    })
    get("/v1/auth/google", route { call.respond(GoogleConfig(googleClientId)) })
    post("/v1/auth/google", route {
      val body = call.receive<GoogleBody>()
      if (googleClientId.isBlank()) fail("Google sign-in is not set up")
      val claims = runCatching { json.parseToJsonElement(String(Base64.getUrlDecoder().decode(body.idToken.split(".")[1]))).jsonObject }
        .getOrNull() ?: fail("That Google token can't be read", HttpStatusCode.Unauthorized)
      if (claims["aud"]?.jsonPrimitive?.content != googleClientId) fail("That Google token is for another app", HttpStatusCode.Unauthorized)
      val account = claims["sub"]?.jsonPrimitive?.content ?: fail("That Google token names no account", HttpStatusCode.Unauthorized)
      val auth = synchronized(lock) {
        val userId = googleUsers.getOrPut(account) { newUser(claims["name"]?.jsonPrimitive?.content ?: account, null).id }
        signIn(userId, body.device.name, body.device.publicKey)
      }
      call.respond(auth)
    })
    post("/v1/auth/logout", route {
      val s = call.session()
      synchronized(lock) { tokens.remove(s.token) }
      call.respond(JsonObject(emptyMap()))
    })
    post("/v1/devices/code", route {
      val s = call.session()
      val code = digits(8)
      synchronized(lock) { linkCodes[code] = s.user.id }
      call.respond(CodeResponse(code))
    })
    post("/v1/devices/link", route {
      val body = call.receive<LinkBody>()
      val auth = synchronized(lock) {
        val userId = linkCodes.remove(body.code.trim()) ?: fail("That link code is not valid")
        signIn(userId, body.name, body.publicKey)
      }
      call.respond(auth)
    })
    get("/v1/devices", route {
      val s = call.session()
      val list = synchronized(lock) { devices.values.filter { it.userId == s.user.id }.map { LinkedDevice(it.id, it.name, it.lastSeen) } }
      call.respond(MyDevicesResponse(list, s.device.id))
    })
    delete("/v1/devices/{id}", route {
      val s = call.session()
      val id = call.parameters["id"]
      synchronized(lock) { devices[id]?.takeIf { it.userId == s.user.id } ?: fail("Device not found", HttpStatusCode.NotFound); devices.remove(id) }
      endSessions(listOf(id!!))
      call.respond(JsonObject(emptyMap()))
    })
    get("/v1/me", route {
      val u = call.session().user
      call.respond(Me(u.id, u.name, u.phone, u.about))
    })
    patch("/v1/me", route {
      val s = call.session()
      val body = call.receive<ProfileBody>()
      if (body.name.isBlank()) fail("Enter a name")
      val user = s.user.copy(name = body.name.trim(), about = body.about)
      synchronized(lock) { users[user.id] = user }
      call.respond(UserResponse(user))
    })
    get("/v1/channels", route {
      val s = call.session()
      val list = synchronized(lock) { rooms.values.filter { it.type == "channel" && s.user.id in it.roles }.map { Channel(it.id, it.title) } }
      call.respond(list)
    })
    post("/v1/contacts/sync", route {
      val s = call.session()
      val phones = call.receive<JsonObject>()["phones"]?.jsonArray.orEmpty().map { it.jsonPrimitive.content.trim() }.toSet()
      call.respond(UsersResponse(synchronized(lock) { users.values.filter { it.phone in phones && it.id != s.user.id } }))
    })
    get("/v1/chats", route {
      val s = call.session()
      val mine = synchronized(lock) { rooms.values.filter { s.user.id in it.roles } }
      call.respond(ChatsResponse(mine.map { chatFor(it, s.user.id) }.sortedByDescending { it.lastMessage?.createdAt ?: "" }))
    })
    post("/v1/chats", route {
      val s = call.session()
      val body = call.receive<NewChat>()
      val room = synchronized(lock) {
        if (!body.phone.isNullOrBlank()) {
          val other = byPhone(body.phone!!)
          rooms.values.firstOrNull { it.type == "direct" && it.roles.keys == setOf(s.user.id, other.id) }
            ?: Room(id(), "direct", "", mutableMapOf(s.user.id to "member", other.id to "member")).also { rooms[it.id] = it }
        } else {
          val title = body.title?.trim()?.takeIf { it.isNotEmpty() } ?: fail("Give the group a title")
          val roles = mutableMapOf(s.user.id to "admin")
          body.phones.orEmpty().forEach { roles.putIfAbsent(byPhone(it).id, "member") }
          Room(id(), "group", title, roles).also { rooms[it.id] = it }
        }
      }
      call.respond(chatFor(room, s.user.id))
    })
    get("/v1/chats/{id}/messages", route {
      val s = call.session()
      val room = room(s, call.parameters["id"])
      call.respond(MessagesResponse(synchronized(lock) { live(room.id).map { seenBy(it, s.user.id) } }))
    })
    post("/v1/chats/{id}/messages", route {
      val s = call.session()
      val room = room(s, call.parameters["id"])
      val body = call.receive<Outgoing>()
      val created = Instant.now()
      val message = Message(
        id(), room.id, s.user.id, body.type, body.body, body.mediaUrl, created.toString(),
        expiresAt = room.timer?.let { created.plusSeconds(it.toLong()).toString() },
        iv = body.iv, ephemeralKey = body.ephemeralKey, keys = body.keys.orEmpty(),
      )
      val p = Posted(message)
      synchronized(lock) { posted += p }
      val reached = push(room.roles.keys, buildJsonObject { put("type", "message"); put("message", json.encodeToJsonElement(Message.serializer(), message)) })
      if (reached.any { it != s.user.id }) {
        p.delivered = true
        receipt(p, "delivered")
      }
      call.respond(MessageResponse(seenBy(p, s.user.id)))
    })
    get("/v1/chats/{id}/devices", route {
      val s = call.session()
      val room = room(s, call.parameters["id"])
      val keys = synchronized(lock) { devices.values.filter { it.userId in room.roles && it.publicKey.isNotBlank() }.map { DeviceKey(it.id, it.publicKey) } }
      call.respond(DevicesResponse(keys))
    })
    post("/v1/chats/{id}/read", route {
      val s = call.session()
      val room = room(s, call.parameters["id"])
      val fresh = synchronized(lock) { live(room.id).filter { it.message.senderId != s.user.id && it.readBy.add(s.user.id) } }
      fresh.forEach { receipt(it, "read") }
      push(room.roles.keys - s.user.id, buildJsonObject { put("type", "read"); put("chatId", room.id); put("readerId", s.user.id) })
      call.respond(JsonObject(emptyMap()))
    })
    get("/v1/chats/{id}/members", route {
      val s = call.session()
      val room = room(s, call.parameters["id"])
      val list = synchronized(lock) { room.roles.map { (id, role) -> users.getValue(id).let { Member(it.id, it.phone ?: "", it.name, role) } } }
      call.respond(MembersResponse(list))
    })
    post("/v1/chats/{id}/members", route {
      val s = call.session()
      val room = room(s, call.parameters["id"])
      val phone = call.receive<PhoneBody>().phone.trim()
      synchronized(lock) {
        if (room.type != "group") fail("Only groups have members to add")
        room.roles.putIfAbsent(byPhone(phone).id, "member")
      }
      call.respond(ChatResponse(chatFor(room, s.user.id)))
    })
    delete("/v1/chats/{id}/members/{userId}", route {
      val s = call.session()
      val room = room(s, call.parameters["id"])
      synchronized(lock) {
        if (room.type != "group") fail("Only groups have members to remove")
        room.roles.remove(call.parameters["userId"]) ?: fail("Not a member", HttpStatusCode.NotFound)
      }
      call.respond(ChatResponse(chatFor(room, s.user.id)))
    })
    post("/v1/chats/{id}/leave", route {
      val s = call.session()
      val room = room(s, call.parameters["id"])
      synchronized(lock) {
        if (room.type != "group") fail("Only a group can be left")
        room.roles.remove(s.user.id)
        if (room.roles.isNotEmpty() && "admin" !in room.roles.values) room.roles[room.roles.keys.first()] = "admin"
      }
      call.respond(JsonObject(emptyMap()))
    })
    patch("/v1/chats/{id}/disappear", route {
      val s = call.session()
      val room = room(s, call.parameters["id"])
      val seconds = call.receive<JsonObject>()["seconds"]?.jsonPrimitive?.intOrNull
      if (seconds != null && seconds <= 0) fail("The timer must be a positive number of seconds")
      synchronized(lock) { room.timer = seconds }
      call.respond(ChatResponse(chatFor(room, s.user.id)))
    })
    get("/v1/search", route {
      val s = call.session()
      val q = call.request.queryParameters["q"].orEmpty().trim()
      val mine = synchronized(lock) { rooms.values.filter { s.user.id in it.roles } }
      val messages = synchronized(lock) { mine.flatMap { r -> live(r.id).map { seenBy(it, s.user.id) } } }
      call.respond(SearchResponse(mine.map { chatFor(it, s.user.id) }.filter { q.isNotEmpty() && it.title.contains(q, true) }, messages))
    })
    get("/v1/stickers", route {
      call.session()
      call.respond(StickersResponse(stickers))
    })
    get("/v1/status", route {
      val s = call.session()
      val updates = synchronized(lock) {
        val people = rooms.values.filter { s.user.id in it.roles }.flatMap { it.roles.keys }.toSet() + s.user.id
        status.filter { it.first in people }.groupBy { it.first }.map { (userId, items) ->
          val u = users.getValue(userId)
          StatusUpdate(StatusUser(u.id, u.name), userId == s.user.id, false, items.map { it.second })
        }.sortedByDescending { it.mine }
      }
      call.respond(StatusResponse(updates))
    })
    post("/v1/status", route {
      val s = call.session()
      val body = call.receive<Outgoing>()
      if (body.body.isNullOrBlank() && body.mediaUrl == null) fail("A status needs some text")
      synchronized(lock) { status += s.user.id to StatusItem(id(), body.type, body.body, body.mediaUrl, now()) }
      call.respond(JsonObject(emptyMap()))
    })
    post("/v1/calls", route {
      val s = call.session()
      val body = call.receive<CallBody>()
      val room = room(s, body.chatId)
      val made = Call(id(), room.id, s.user.id, body.video, now())
      synchronized(lock) { calls[made.id] = made }
      val started = StartedCall(made.id, room.id, made.video, chatFor(room, s.user.id).title, made.id)
      call.respond(CallStart(started, "http://127.0.0.1/v1/calls/${made.id}", id()))
    })
    get("/v1/calls", route {
      val s = call.session()
      val list = synchronized(lock) {
        calls.values.filter { rooms[it.chatId]?.roles?.containsKey(s.user.id) == true }.sortedByDescending { it.startedAt }
          .map { CallItem(it.id, it.chatId, it.video, it.startedAt, it.endedAt, it.callerId == s.user.id, chatFor(rooms.getValue(it.chatId), s.user.id).title) }
      }
      call.respond(CallsResponse(list))
    })
    post("/v1/calls/{id}/end", route {
      val s = call.session()
      val ended = synchronized(lock) {
        val c = calls[call.parameters["id"]]?.takeIf { rooms[it.chatId]?.roles?.containsKey(s.user.id) == true } ?: fail("Call not found", HttpStatusCode.NotFound)
        if (c.endedAt == null) c.endedAt = now()
        c
      }
      push(rooms.getValue(ended.chatId).roles.keys, buildJsonObject { put("type", "call-ended"); put("callId", ended.id) })
      call.respond(JsonObject(emptyMap()))
    })
    webSocket("/v1/ws") {
      val s = synchronized(lock) { call.request.queryParameters["token"]?.let(::sessionOf) } ?: return@webSocket close()
      synchronized(lock) { sockets.getOrPut(s.device.id) { mutableListOf() } += this }
      try {
        for (frame in incoming) {
          if (frame !is Frame.Text) continue
          val event = runCatching { json.parseToJsonElement(frame.readText()).jsonObject }.getOrNull() ?: continue
          if (event["type"]?.jsonPrimitive?.content != "typing") continue
          val room = synchronized(lock) { rooms[event["chatId"]?.jsonPrimitive?.content]?.takeIf { s.user.id in it.roles } } ?: continue
          push(room.roles.keys - s.user.id, buildJsonObject {
            put("type", "typing"); put("chatId", room.id); put("userId", s.user.id); put("active", event["active"] ?: JsonPrimitive(false))
          })
        }
      } finally {
        synchronized(lock) { sockets[s.device.id]?.remove(this) }
      }
    }
  }
}
