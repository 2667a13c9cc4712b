/*
 * Draws the whole interface from one WoxModel and routes every button back to a model call. App
 * reads the model's token, active chat and tab to pick what to draw: the sign-in forms, one chat,
 * or a tab row over the Chats, Status, Calls or Account tab. Text typed into the screens is held
 * in local remembered state and handed to the model only when a button is pressed. The Status,
 * Calls and Account tabs and the chat screen start their own loads through LaunchedEffect when
 * they enter the composition. The busy line, the error line and the live-call card sit above all
 * of these, so they show on every screen.
 */
package app.rennelia

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.material3.TextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel

/**
 * Each pair is a tab id and its label. The ids are the values App compares with model.tab, and the
 * list order gives the TabRow indices, so Chats is index 0.
 */
private val tabs = listOf("chats" to "Chats", "status" to "Status", "calls" to "Calls", "account" to "Account")

// The app's one screen: signed out, the sign-in forms; signed in, the open chat or the tabs.
@Composable
fun App(model: WoxModel = viewModel()) {
  // Everything is wrapped in one scrolling Column, so long lists grow the page instead of getting
  // their own scroll area.
  MaterialTheme {
    Scaffold { padding ->
      Column(Modifier.padding(padding).padding(16.dp).fillMaxSize().verticalScroll(rememberScrollState())) {
        // The busy line only adds text. Nothing is disabled while the model works.
        if (model.busy) Text("Working…")
        if (model.error.isNotBlank()) Text(model.error, color = MaterialTheme.colorScheme.error)
        // The live-call card sits above the when below, so it also shows over the sign-in form and
        // over an open chat.
        model.live?.let { call ->
          Card(Modifier.padding(vertical = 8.dp)) {
            // A call with no title reads as "Call", and video calls get a suffix, giving for
            // example "In call: Call (video)".
            Text("In call: ${call.call.title ?: "Call"}" + if (call.call.video) " (video)" else "")
            Button(onClick = model::endCall) { Text("End") }
          }
        }
        // Copying the mutable property into a local val lets Kotlin smart-cast it to non-null in
        // the branch that calls ChatScreen.
        val active = model.active
        // Branch order matters here: with no token the sign-in form wins even if a chat is set,
        // and an open chat hides the tab row.
        when {
          model.token == null -> SignIn(model)
          active != null -> ChatScreen(model, active)
          else -> {
            // An unknown tab id makes indexOfFirst return -1. coerceAtLeast turns that into 0, so
            // the Chats tab is highlighted, which matches the else branch below that shows
            // ChatsTab.
            TabRow(selectedTabIndex = tabs.indexOfFirst { it.first == model.tab }.coerceAtLeast(0)) {
              tabs.forEach { (id, label) -> Tab(model.tab == id, onClick = { model.tab = id }, text = { Text(label) }) }
            }
            when (model.tab) {
              "status" -> StatusTab(model)
              "calls" -> CallsTab(model)
              "account" -> AccountTab(model)
              else -> ChatsTab(model)
            }
          }
        }
      }
    }
  }
}

/**
 * The label is also the text the tests use to find a field, so two fields on one screen must not
 * share a label.
 */
@Composable
private fun Field(label: String, value: String, onChange: (String) -> Unit) =
  TextField(value, onChange, label = { Text(label) }, singleLine = true)

@Composable
private fun SignIn(model: WoxModel) {
  // This is the composition's context, passed as is to signInWithGoogle.
  val activity = LocalContext.current
  var link by remember { mutableStateOf("") }
  Field("Server", model.server) { model.server = it }
  Field("Phone", model.phone) { model.phone = it }
  Button(onClick = model::requestCode) { Text("Send code") }
  // The code is shown only while the model holds a non-null debugCode. The tests read the code
  // back from this text.
  model.debugCode?.let { Text("Your code: $it") }
  // The code and name fields appear only after the model reports that a code was sent. Verify
  // sends the code, the name and the server typed above.
  if (model.codeSent) {
    Field("Code", model.code) { model.code = it }
    Field("Name", model.name) { model.name = it }
    Button(onClick = model::verify) { Text("Verify") }
  }
  // Linking a device does not need the phone form. It uses whatever is in the Server field above
  // it.
  Field("Link code", link) { link = it }
  Button(onClick = { model.linkDevice(link) }) { Text("Link") }
  OutlinedButton(onClick = { model.signInWithGoogle(activity) }) { Text("Sign in with Google") }
}

@Composable
private fun ChatsTab(model: WoxModel) {
  var number by remember { mutableStateOf("") }
  var phones by remember { mutableStateOf("") }
  Field("Phone number", number) { number = it }
  Button(onClick = { model.openDirect(number) }) { Text("New chat") }
  Field("Phone numbers, comma separated", phones) { phones = it }
  // The input is split on commas, trimmed, and blanks are dropped. For example, "+200, +999," is
  // sent as ["+200", "+999"].
  Button(onClick = { model.syncContacts(phones.split(",").map { it.trim() }.filter { it.isNotEmpty() }) }) { Text("Find contacts") }
  model.contacts.forEach { user ->
    Text("${user.name} ${user.phone ?: ""}", Modifier.clickable { user.phone?.let(model::openDirect) }.padding(8.dp))
  }
  Field("Search messages", model.query) { model.query = it }
  Button(onClick = model::search) { Text("Search") }
  model.hits.forEach { Text("Found: ${it.body}") }
  model.chats.forEach { chat ->
    Column(Modifier.clickable { model.open(chat) }.padding(vertical = 8.dp)) {
      // The unread count is appended only when above zero, so a chat titled Trip with one unread
      // message reads "Trip (1)".
      Text(chat.title + if (chat.unread > 0) " (${chat.unread})" else "", style = MaterialTheme.typography.titleMedium)
      // A last message with no body shows as an empty line.
      chat.lastMessage?.let { Text(it.body ?: "") }
    }
  }
}

@Composable
private fun ChatScreen(model: WoxModel, chat: Chat) {
  var text by remember { mutableStateOf("") }
  var phone by remember { mutableStateOf("") }
  // The effect is keyed by chat id, so members are loaded again when another chat opens, not on
  // every recomposition.
  LaunchedEffect(chat.id) { model.loadMembers() }
  // Clearing active makes App fall back to the tab row.
  Button(onClick = { model.active = null }) { Text("Back") }
  Text(chat.title, style = MaterialTheme.typography.titleLarge)
  // A null timer reads "off", and 3600 reads "3600 s".
  Text("Disappearing messages: " + (chat.timer?.let { "$it s" } ?: "off"))
  Row {
    // A null value turns disappearing messages off. The other choices are 3600 and 86400 seconds.
    listOf<Pair<String, Int?>>("Off" to null, "1 hour" to 3600, "1 day" to 86400).forEach { (label, seconds) ->
      OutlinedButton(onClick = { model.disappear(seconds) }) { Text(label) }
    }
  }
  Row {
    OutlinedButton(onClick = { model.startCall(chat.id, false) }) { Text("Audio call") }
    OutlinedButton(onClick = { model.startCall(chat.id, true) }) { Text("Video call") }
  }
  model.messages.forEach { m ->
    val mine = m.senderId == model.user?.id
    Text((m.body ?: "") + if (mine) " · ${m.receipt ?: "sent"}" else "")
  }
  // Every edit reports typing: true while the field has text, false once it is cleared.
  TextField(text, { text = it; model.typing(it.isNotEmpty()) }, label = { Text("Message") })
  // After handing the text to send, the field is emptied and typing is reported as false, matching
  // what the field change would have reported.
  Button(onClick = { model.send(text); text = ""; model.typing(false) }) { Text("Send") }
  // Stickers are fetched only on demand. Each one then becomes a button that sends its id and
  // shows its label.
  OutlinedButton(onClick = model::loadStickers) { Text("Stickers") }
  Row { model.stickers.forEach { s -> OutlinedButton(onClick = { model.sendSticker(s.id) }) { Text(s.label) } } }
  // The member list and its controls show only for chats whose type is exactly "group".
  if (chat.type == "group") {
    Text("Members", style = MaterialTheme.typography.titleMedium)
    model.members.forEach { member ->
      Row {
        Text("${member.name} (${member.role})")
        // The member's name is part of the button text, so each Remove button can be told apart,
        // for example "Remove Cleo".
        OutlinedButton(onClick = { model.removeMember(member.id) }) { Text("Remove ${member.name}") }
      }
    }
    Field("Member phone", phone) { phone = it }
    Button(onClick = { model.addMember(phone) }) { Text("Add member") }
    OutlinedButton(onClick = model::leaveGroup) { Text("Leave group") }
  }
}

@Composable
private fun StatusTab(model: WoxModel) {
  var text by remember { mutableStateOf("") }
  // A Unit key runs the load each time the Status tab enters the composition, so it reloads
  // whenever the tab is selected again.
  LaunchedEffect(Unit) { model.loadStatus() }
  Field("Your status", text) { text = it }
  Button(onClick = { model.postStatus(text); text = "" }) { Text("Post") }
  // The signed-in user's own updates are marked with "(me)".
  model.updates.forEach { update ->
    Text(update.user.name + if (update.mine) " (me)" else "", style = MaterialTheme.typography.titleMedium)
    update.items.forEach { Text(it.body ?: "") }
  }
}

@Composable
private fun CallsTab(model: WoxModel) {
  LaunchedEffect(Unit) { model.loadCalls() }
  // Each call becomes one line of title, kind, direction and state, for example "Trip · video ·
  // outgoing · ended". A null endedAt reads "ongoing".
  model.calls.forEach { call ->
    Text(
      listOf(
        call.title, if (call.video) "video" else "audio", if (call.outgoing) "outgoing" else "incoming",
        if (call.endedAt != null) "ended" else "ongoing",
      ).joinToString(" · "),
    )
  }
}

@Composable
private fun AccountTab(model: WoxModel) {
  // The fields start from model.user at first composition. Later changes to model.user do not
  // reset them while the tab stays shown.
  var name by remember { mutableStateOf(model.user?.name ?: "") }
  var about by remember { mutableStateOf(model.user?.about ?: "") }
  // Devices reload each time the Account tab is entered.
  LaunchedEffect(Unit) { model.loadDevices() }
  // This line reads model.user on each recomposition, so it shows a saved name once the model
  // updates the user.
  Text("Signed in as ${model.user?.name}")
  Field("Name", name) { name = it }
  Field("About", about) { about = it }
  Button(onClick = { model.saveProfile(name, about) }) { Text("Save") }
  Button(onClick = model::createLink) { Text("Link a device") }
  // The link code is shown only once the model holds a non-blank one.
  if (model.linkCode.isNotBlank()) Text("Link code: ${model.linkCode}")
  Text("Devices", style = MaterialTheme.typography.titleMedium)
  model.devices.forEach { device ->
    Row {
      // The last-seen time is appended only when the server sent one.
      Text(device.name + (device.lastSeen?.let { ", seen $it" } ?: ""))
      OutlinedButton(onClick = { model.revoke(device.id) }) { Text("Revoke") }
    }
  }
  OutlinedButton(onClick = model::logout) { Text("Log out") }
}
