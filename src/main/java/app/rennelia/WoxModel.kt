/*
 * Keeps the signed-in session, chat list, open thread, calls, status and device data as Compose
 * state for the UI, and fills it from the server API, a local cache and a websocket. The code
 * sign-in, Google sign-in and device-link paths each store the token, user and device id, then
 * load chats and open the socket. Actions that show progress go through work, which sets busy and
 * turns failures into error; lighter loads launch directly and report their own errors. Incoming
 * socket frames reach handle, which patches messages, live and chats in place. Message bodies
 * loaded from the server or cache pass through reveal to become display text.
 */
package app.rennelia

import android.app.Application
import android.content.Context
import android.content.SharedPreferences
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.credentials.CredentialManager
import androidx.credentials.CustomCredential
import androidx.credentials.GetCredentialRequest
import androidx.credentials.exceptions.GetCredentialCancellationException
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.google.android.libraries.identity.googleid.GetGoogleIdOption
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential
import com.onesignal.OneSignal
import io.ktor.client.plugins.websocket.webSocket
import io.ktor.websocket.Frame
import io.ktor.websocket.readText
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.decodeFromJsonElement
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.json.JSONObject

// Blank leaves the OneSignal login off.
private const val ONESIGNAL_APP_ID = ""

// The server the user signed in to last time, or blank for the user to type one.
private fun liveServer(prefs: SharedPreferences): String = prefs.getString("server", null) ?: ""

// Holds auth, chats, threads and the live socket.
class WoxModel(app: Application) : AndroidViewModel(app) {
  private val api = WoxApi()
  private val dao = WoxDb.open(app).dao()
  private val prefs = app.getSharedPreferences("wox", Context.MODE_PRIVATE)
  /**
   * Outbox of the current socket pass. It is null between passes, so typing sends nothing while
   * disconnected.
   */
  private var outbound: Channel<String>? = null
  /**
   * Job running the reconnect loop. connect replaces it and logout cancels it.
   */
  private var socket: Job? = null

  /**
   * Restored from preferences so the sign-in screen starts on the last server used.
   */
  var server by mutableStateOf(liveServer(prefs))
  var token by mutableStateOf(prefs.getString("token", null))
  /**
   * Stored as JSON under "user" and decoded once, at construction.
   */
  var user by mutableStateOf(prefs.getString("user", null)?.let { api.json.decodeFromString<User>(it) })
  var phone by mutableStateOf("")
  var name by mutableStateOf("")
  var code by mutableStateOf("")
  var debugCode by mutableStateOf<String?>(null)
  var codeSent by mutableStateOf(false)
  var chats by mutableStateOf<List<Chat>>(emptyList())
  var messages by mutableStateOf<List<Message>>(emptyList())
  var updates by mutableStateOf<List<StatusUpdate>>(emptyList())
  var calls by mutableStateOf<List<CallItem>>(emptyList())
  /**
   * The chat shown in the thread view. Socket events are matched against its id, and the group,
   * disappear, send and sticker actions all act on it.
   */
  var active by mutableStateOf<Chat?>(null)
  var tab by mutableStateOf("chats")
  /**
   * Blank means no error. work clears it at the start of each run.
   */
  var error by mutableStateOf("")
  var busy by mutableStateOf(false)
  /**
   * The current call. startCall sets it; endCall or a matching "call-ended" event clears it.
   */
  var live by mutableStateOf<CallStart?>(null)
  var query by mutableStateOf("")
  var contacts by mutableStateOf<List<User>>(emptyList())
  var stickers by mutableStateOf<List<Sticker>>(emptyList())
  var members by mutableStateOf<List<Member>>(emptyList())
  var linkCode by mutableStateOf("")
  var devices by mutableStateOf<List<LinkedDevice>>(emptyList())
  var hits by mutableStateOf<List<Message>>(emptyList())

  init {
    if (token != null) {
      // refreshChats and connect start right after this launch, not after the cached list has been
      // decoded.
      viewModelScope.launch {
        // Show the last synced rooms instantly, then refresh from the server.
        chats = dao.chats().map { reveal(api.json.decodeFromString<Chat>(it.json)) }
      }
      refreshChats()
      connect()
    }
  }

  /**
   * Normalises the server by trimming spaces and one trailing slash, so " host/ " becomes "host".
   * It is saved only after otp succeeds; a throw skips the save and work reports it.
   */
  fun requestCode() = work {
    val base = server.trim().removeSuffix("/")
    val code = api.otp(base, phone)
    debugCode = code.debugCode
    codeSent = true
    prefs.edit().putString("server", server.trim().removeSuffix("/")).apply()
    server = server.trim().removeSuffix("/")
  }

  /**
   * Sets error only; busy and the session stay as they are.
   */
  fun unavailable(name: String) {
    error = "$name sign-in is not set up"
  }

  // Google Sign-In (Credential Manager). Asks Google for an ID token with the server's
  // client id, then exchanges it on the server. Cancelling the sheet is a no-op, not an error.
  fun signInWithGoogle(activity: Context) = work {
    val base = server.trim().removeSuffix("/")
    val clientId = api.googleClientId(base)
    // A blank client id raises here, and work shows the exception text as error.
    if (clientId.isBlank()) throw IllegalStateException("Google sign-in is not set up")

    // Offers every Google account on the device rather than only ones used before, and never picks
    // one without the user.
    val option = GetGoogleIdOption.Builder()
      .setFilterByAuthorizedAccounts(false)
      .setServerClientId(clientId)
      .setAutoSelectEnabled(false)
      .build()
    val request = GetCredentialRequest.Builder().addCredentialOption(option).build()

    // On cancellation the work block simply returns, so error stays blank (work cleared it) and
    // busy is reset in work's finally.
    val result = try {
      CredentialManager.create(activity).getCredential(activity, request)
    } catch (_: GetCredentialCancellationException) {
      return@work // user dismissed the sheet
    }

    val custom = result.credential
    // Only a custom credential of the Google ID token type is accepted; any other credential ends
    // as "Google sign-in failed".
    if (custom !is CustomCredential ||
      custom.type != GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL) {
      throw IllegalStateException("Google sign-in failed")
    }
    val idToken = GoogleIdTokenCredential.createFrom(custom.data).idToken

    val publicKey = E2ee.publicKey(prefs)
    accept(api.google(base, idToken, publicKey))
  }

  /**
   * Normally runs after requestCode, which has already stored the normalised server in server.
   */
  fun verify() = work {
    // Sends this device's public key along with the code.
    val publicKey = E2ee.publicKey(prefs)
    accept(api.verify(server, phone, code, name, publicKey))
  }

  // Persist a freshly minted session: token, user, encryption keys, and OneSignal.
  private fun accept(session: AuthResponse) {
    // token must be set before refreshChats and connect, since both return at once while it is
    // null.
    token = session.token
    user = session.user
    E2ee.remember(prefs, session.device.id)
    prefs.edit().putString("server", server.trim().removeSuffix("/"))
      .putString("token", session.token).putString("user", api.json.encodeToString(session.user)).apply()
    server = server.trim().removeSuffix("/")
    // Bind the user's id to OneSignal as its external id.
    if (ONESIGNAL_APP_ID.isNotBlank()) OneSignal.login(session.user.id)
    refreshChats()
    connect()
  }

  /**
   * token is cleared first, so the connect loop's token check fails. The server logout uses the
   * captured copy, and any failure there is ignored.
   */
  fun logout() {
    val current = token
    token = null
    user = null
    active = null
    socket?.cancel()
    prefs.edit().remove("token").remove("user").apply()
    if (current != null) viewModelScope.launch { runCatching { api.logout(server, current) } }
  }

  /**
   * The cache keeps the raw, still-sealed chat JSON, so reveal runs again on every load. Failures
   * go to error without touching busy.
   */
  fun refreshChats() {
    val current = token ?: return
    viewModelScope.launch {
      runCatching {
        val list = api.chats(server, current)
        chats = list.map(::reveal)
        dao.replaceChats(list.map { c ->
          CachedChat(c.id, api.json.encodeToString(c), c.lastMessage?.createdAt ?: "")
        })
      }
        .onFailure { error = it.message ?: "Could not load chats" }
    }
  }

  fun open(chat: Chat) {
    // Set before the token check, so the thread view switches even without a session.
    active = chat
    val current = token ?: return
    viewModelScope.launch {
      // Paint cached messages first, then replace with live results.
      dao.thread(chat.id)?.let { messages = api.json.decodeFromString<List<Message>>(it).map(::reveal) }
      // A failure at any step stops the later ones. If markRead throws, for example, the messages
      // are already shown and cached, but the chat list is not refreshed.
      runCatching {
        val list = api.messages(server, current, chat.id)
        messages = list.map(::reveal)
        dao.saveThread(CachedThread(chat.id, api.json.encodeToString(list)))
        api.markRead(server, current, chat.id)
        refreshChats()
      }
        .onFailure { error = it.message ?: "Could not open the chat" }
    }
  }

  fun send(text: String) {
    if (token == null) return
    val chat = active ?: return
    val body = text.trim()
    if (body.isEmpty()) return
    viewModelScope.launch {
      // Text is sealed as {"t": body}, and plain reads it back from "t".
      runCatching { post(chat.id, "text", JSONObject().put("t", body)) }
        .onFailure { error = it.message ?: "Message was not sent" }
    }
  }

  fun sendSticker(id: String) {
    val chat = active ?: return
    viewModelScope.launch {
      // Stickers are sealed as {"s": id}, and plain looks the id up in stickers.
      runCatching { post(chat.id, "sticker", JSONObject().put("s", id)) }
        .onFailure { error = it.message ?: "Sticker was not sent" }
    }
  }

  fun syncContacts(phones: List<String>) = work {
    val current = token ?: return@work
    contacts = api.syncContacts(server, current, phones)
    // The error set here stays, because work only overwrites error when it catches an exception.
    if (contacts.isEmpty()) error = "None of those numbers are on RenneLia yet"
  }

  fun search() {
    val q = query.trim()
    val current = token ?: return
    // Fewer than two trimmed characters clears hits without a request; "a " is length 1.
    if (q.length < 2) {
      hits = emptyList()
      return
    }
    viewModelScope.launch {
      // Failures are ignored silently. The filter keeps only hits whose decrypted body contains q,
      // so a hit that reveals as "Encrypted message" is dropped unless q matches that text.
      runCatching {
        // Results are decrypted here and filtered again on the plain text.
        hits = api.search(server, current, q).messages.map(::reveal)
          .filter { (it.body ?: "").contains(q, ignoreCase = true) }
      }
    }
  }

  fun loadStickers() = work {
    val current = token ?: return@work
    stickers = api.stickers(server, current)
  }

  fun loadMembers() = work {
    val chat = active ?: return@work
    // Members exist only for group chats; other chat types leave members unchanged.
    if (chat.type != "group") return@work
    val current = token ?: return@work
    members = api.members(server, current, chat.id)
  }

  fun addMember(phone: String) = work {
    val chat = active ?: return@work
    val current = token ?: return@work
    api.addMember(server, current, chat.id, phone)
    // loadMembers and refreshChats each launch their own coroutine, so this block, and busy,
    // finish before the reloads do.
    loadMembers()
    refreshChats()
  }

  fun removeMember(userId: String) = work {
    val chat = active ?: return@work
    val current = token ?: return@work
    api.removeMember(server, current, chat.id, userId)
    loadMembers()
    refreshChats()
  }

  fun leaveGroup() = work {
    val chat = active ?: return@work
    val current = token ?: return@work
    api.leave(server, current, chat.id)
    // Clearing active closes the thread view.
    active = null
    refreshChats()
  }

  fun disappear(seconds: Int?) = work {
    val chat = active ?: return@work
    val current = token ?: return@work
    // The chat the server returns replaces active after reveal; seconds is passed on unchanged,
    // null included.
    active = reveal(api.disappear(server, current, chat.id, seconds))
    refreshChats()
  }

  fun createLink() = work {
    val current = token ?: return@work
    // The code that linkDevice takes on the device being linked.
    linkCode = api.linkCode(server, current).code
  }

  fun loadDevices() = work {
    val current = token ?: return@work
    devices = api.myDevices(server, current).devices
  }

  fun revoke(id: String) = work {
    val current = token ?: return@work
    api.revoke(server, current, id)
    // Revoking the id stored under "deviceId" ends this session; any other id just reloads the
    // list.
    if (id == prefs.getString("deviceId", null)) logout() else loadDevices()
  }

  /**
   * Follows the same steps as accept, but stores the trimmed server only in preferences.
   */
  fun linkDevice(code: String) = work {
    val session = api.link(server, code, E2ee.publicKey(prefs))
    token = session.token
    user = session.user
    E2ee.remember(prefs, session.device.id)
    prefs.edit().putString("token", session.token)
      .putString("server", server.trim().removeSuffix("/"))
      .putString("user", api.json.encodeToString(session.user)).apply()
    if (ONESIGNAL_APP_ID.isNotBlank()) OneSignal.login(session.user.id)
    refreshChats()
    connect()
  }

  fun loadStatus() {
    val current = token ?: return
    viewModelScope.launch {
      runCatching { api.status(server, current) }
        .onSuccess { updates = it }
        .onFailure { error = it.message ?: "Could not load status" }
    }
  }

  fun postStatus(text: String) = work {
    val current = token ?: return@work
    api.postStatus(server, current, text)
    // Reloads the list after posting, so updates includes the new status.
    updates = api.status(server, token ?: return@work)
  }

  fun loadCalls() {
    val current = token ?: return
    viewModelScope.launch {
      runCatching { api.calls(server, current) }
        .onSuccess { calls = it }
        .onFailure { error = it.message ?: "Could not load calls" }
    }
  }

  fun startCall(chatId: String, video: Boolean) = work {
    val current = token ?: return@work
    live = api.startCall(server, current, chatId, video)
  }

  fun endCall() {
    val id = live?.call?.id
    // Cleared locally first, so the call sheet closes even with no token or a failed server call.
    live = null
    val current = token ?: return
    if (id != null) viewModelScope.launch { runCatching { api.endCall(server, current, id) } }
  }

  fun saveProfile(nextName: String, about: String) = work {
    val current = token ?: return@work
    val profile = api.saveProfile(server, current, nextName, about)
    user = profile
    // Persisted so the next launch restores the edited profile.
    prefs.edit().putString("user", api.json.encodeToString(profile)).apply()
  }

  fun openDirect(number: String) = work {
    val current = token ?: return@work
    val chat = api.openChat(server, current, number, null, null)
    refreshChats()
    open(chat)
    tab = "chats"
  }

  /**
   * Sends, for example, {"type":"typing","chatId":"c1","active":true} through the current outbox.
   * trySend on the unlimited channel is dropped once the channel is closed or outbound is null.
   */
  fun typing(activeTyping: Boolean) {
    val chat = active ?: return
    viewModelScope.launch {
      outbound?.trySend("{\"type\":\"typing\",\"chatId\":\"${chat.id}\",\"active\":$activeTyping}")
    }
  }

  /**
   * Each pass opens a fresh socket with a new unbounded outbox, so typing events sent while
   * disconnected are dropped rather than queued. Logout stops the loop, and a new one replaces it.
   */
  private fun connect() {
    // The token is read once, and every reconnect pass uses this value.
    val current = token ?: return
    val previous = socket
    socket = viewModelScope.launch {
      // The old loop ends first, so its cleanup can't clear the new socket's outbox.
      previous?.cancelAndJoin()
      // Ends when the job is cancelled or token becomes null. A socket that closes normally loops
      // straight back; one that throws waits 2 seconds first.
      while (isActive && token != null) {
        // A new outbox for each pass, so events sent to a closed one are not carried over.
        val channel = Channel<String>(Channel.UNLIMITED)
        outbound = channel
        try {
          api.http.webSocket(api.socketUrl(server, current)) {
            // Outgoing events are written while incoming frames are read.
            val writer = launch { for (message in channel) send(Frame.Text(message)) }
            try {
              for (frame in incoming) if (frame is Frame.Text) handle(frame.readText())
            } finally {
              // Stops the writer when the read loop ends, so the session block can return.
              writer.cancel()
            }
          }
        } catch (e: Exception) {
          delay(2_000)
        } finally {
          // Runs on every pass end, so typing never writes into a finished socket's outbox.
          outbound = null
          channel.close()
        }
      }
    }
  }

  fun handle(raw: String) {
    // Frames that are not a JSON object are ignored.
    val event = runCatching { api.json.parseToJsonElement(raw).jsonObject }.getOrNull() ?: return
    when (event.str("type")) {
      // Someone in the open chat read our messages: flip their ticks to read.
      "read" -> {
        if (event.str("chatId") == active?.id && event.str("readerId") != user?.id) {
          // Every message we sent in the open chat turns read, not just those up to a given point.
          messages = messages.map {
            if (it.senderId == user?.id) it.copy(receipt = "read") else it
          }
        }
      }
      // The live call ended: close our call sheet.
      "call-ended" -> {
        if (event.str("callId") == live?.call?.id) live = null
      }
      "message" -> {
        // An event without a "message" field is ignored.
        val message = api.json.decodeFromJsonElement<Message>(event["message"] ?: return)
        val revealed = reveal(message)
        if (revealed.chatId == active?.id) {
          // Drops any copy with the same id and appends, so a repeated id moves to the end of the
          // list.
          messages = (messages.filter { it.id != revealed.id } + revealed)
          // The open chat shows it, so mark it read on the server.
          if (revealed.senderId != user?.id) {
            // With no token, handle returns here and skips refreshChats.
            val current = token ?: return
            viewModelScope.launch { runCatching { api.markRead(server, current, revealed.chatId) } }
          }
        }
        refreshChats()
      }
      // Delivery/read updates for our own sent messages. Read is terminal: a late
      // "delivered" must never knock a read tick back down.
      "receipt" -> {
        // A receipt without a messageId is ignored, and a missing status is copied as null.
        val id = event.str("messageId") ?: return
        val status = event.str("status")
        messages = messages.map {
          // Once a message is "read", a later "delivered" leaves it read.
          if (it.id == id && it.receipt != "read") it.copy(receipt = status) else it
        }
      }
    }
  }

  private suspend fun post(chatId: String, type: String, payload: JSONObject) {
    val current = token ?: return
    // Device keys are fetched for each send, and the payload is sealed for exactly those keys.
    val keys = api.devicesFor(server, current, chatId)
    api.sendSealed(server, current, chatId, E2ee.seal(prefs, payload, keys), type)
  }

  private fun reveal(chat: Chat): Chat {
    val last = chat.lastMessage ?: return chat
    // Deleted, system and unsealed messages (no iv) keep their body unchanged.
    if (last.deleted || last.type == "system" || last.iv.isNullOrBlank()) return chat
    return chat.copy(lastMessage = last.copy(body = plain(last.type, last.body, last.iv, last.ephemeralKey, last.keys)))
  }

  private fun reveal(message: Message): Message {
    if (message.deletedAt != null || message.type == "system" || message.iv.isNullOrBlank()) return message
    return message.copy(body = plain(message.type, message.body, message.iv, message.ephemeralKey, message.keys))
  }

  /**
   * Order: an unopenable body or non-JSON text gives "Encrypted message"; otherwise "s" gives the
   * sticker label, "t" gives the text, and the message type decides the rest. {"s":"x"} before
   * stickers is loaded shows "Sticker".
   */
  private fun plain(type: String?, body: String?, iv: String?, ephemeral: String?, keys: List<KeyBox>?): String {
    val opened = E2ee.open(prefs, body, iv, ephemeral, keys) ?: return "Encrypted message"
    val payload = runCatching { JSONObject(opened) }.getOrNull() ?: return "Encrypted message"
    payload.optString("s").takeIf { it.isNotBlank() }?.let { id ->
      return stickers.firstOrNull { it.id == id }?.label ?: "Sticker"
    }
    payload.optString("t").takeIf { it.isNotBlank() }?.let { return it }
    return when (type) {
      "audio" -> "Voice message"
      "image" -> "Photo"
      "video" -> "Video"
      "file" -> "File"
      else -> "Message"
    }
  }

  /**
   * Overlapping calls share busy, so the first to finish sets it false while others may still run.
   */
  private fun work(block: suspend () -> Unit) {
    viewModelScope.launch {
      busy = true
      error = ""
      try {
        block()
      } catch (e: Exception) {
        val message = e.message ?: "Something went wrong"
        // Network failures get one plain message.
        error = message.takeUnless {
          it.contains("timeout", true) || it.contains("Failed to connect", true)
        } ?: "Can't reach the server"
      } finally {
        busy = false
      }
    }
  }

  /**
   * Null for a missing key or a JSON null value.
   */
  private fun JsonObject.str(name: String): String? = this[name]?.jsonPrimitive?.contentOrNull
}
