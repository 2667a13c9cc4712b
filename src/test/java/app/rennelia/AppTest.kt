/*
 * Base class for the UI tests. A rule chain starts WoxServer and prepares the environment, then
 * lets the compose rule launch MainActivity. Helpers find nodes by substring text, wait for text
 * to appear or go, replace field text and click. signIn drives the phone form. Peer builds further
 * accounts straight through WoxApi, each with its own preferences file and E2ee device key, so
 * tests can send and read sealed messages as another user.
 */
package app.rennelia

import android.app.Application
import android.content.Context
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import app.rennelia.stubs.WoxServer
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Rule
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowServiceManager

// Runs the app as its users do: MainActivity under Robolectric, against the stand-in server on 127.0.0.1.
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w480dp-h4000dp")
abstract class AppTest {
  /**
   * This property is open so a subclass can supply a different server.
   */
  protected open val server = WoxServer("client-1.apps.example")
  /**
   * The address is set in the host rule's before(), so only beforeLaunch and test bodies may read
   * it.
   */
  protected var base = ""
  protected val app: Application get() = ApplicationProvider.getApplicationContext()
  val ui = createAndroidComposeRule<MainActivity>()
  /**
   * This fetches the WoxModel stored for the running activity, so tests can inspect state such as
   * busy or hits.
   */
  val model: WoxModel get() = ViewModelProvider(ui.activity)[WoxModel::class.java]

  /** Runs before MainActivity starts, with the server up. */
  open fun beforeLaunch() {}

  private val host = object : ExternalResource() {
    override fun before() {
      // Lifecycle keeps its first factory, and with it the first test's Application, in a static.
      ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance").apply { isAccessible = true }.set(null, null)
      // start() returns the port the server listens on.
      base = "http://127.0.0.1:" + server.start()
      // Robolectric's framework credential service never answers; without it the manifest's provider is used.
      ShadowServiceManager.setServiceAvailability(Context.CREDENTIAL_SERVICE, false)
      // At this point the server is up but the activity has not launched, so a subclass can seed
      // data or saved state here.
      beforeLaunch()
    }

    override fun after() = server.stop()
  }

  /**
   * host is the outer rule, so its before() runs ahead of the activity launch and its after() runs
   * once the activity is closed.
   */
  @get:Rule val rules: RuleChain = RuleChain.outerRule(host).around(ui)

  /**
   * Matches substrings, and waitUntil fails the test if the text has not appeared within ms (10
   * seconds by default).
   */
  fun waitText(text: String, ms: Long = 10_000) =
    ui.waitUntil(ms) { ui.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }

  /**
   * gone waits until no node contains the text.
   */
  fun gone(text: String, ms: Long = 10_000) =
    ui.waitUntil(ms) { ui.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isEmpty() }

  /**
   * textOf returns the full text of the first node containing the prefix, and throws if there is
   * none. Tests strip the prefix to get codes.
   */
  fun textOf(prefix: String): String = ui.onAllNodesWithText(prefix, substring = true).fetchSemanticsNodes().first()
    .config[SemanticsProperties.Text].joinToString("") { it.text }

  /**
   * performTextReplacement replaces the whole field content. onNodeWithText needs exactly one node
   * with that label.
   */
  fun type(label: String, text: String) = ui.onNodeWithText(label).performTextReplacement(text)

  fun tap(text: String) = ui.onNodeWithText(text).performClick()

  /** Signs in through the phone form. */
  fun signIn(phone: String = "+100", name: String = "Ana") {
    // The code is taken from the "Your code:" text that the server's debugCode puts on screen.
    type("Server", base)
    type("Phone", phone)
    tap("Send code")
    waitText("Your code: ")
    type("Code", textOf("Your code: ").removePrefix("Your code: "))
    type("Name", name)
    tap("Verify")
    // Seeing the Status tab means the sign-in has finished.
    waitText("Status")
  }

  /** A second account, signed in on its own device through WoxApi. */
  inner class Peer(val phone: String, val name: String, prefsName: String = "peer$phone") {
    val api = WoxApi()
    /**
     * The preferences file is named after the phone by default, so peers' keys and device ids stay
     * apart from the app's own "wox" file.
     */
    val prefs = app.getSharedPreferences(prefsName, Context.MODE_PRIVATE)
    /**
     * A code is requested, then verify is called with the code the server returns. This needs the
     * server to send debugCode.
     */
    val auth = runBlocking { api.verify(base, phone, api.otp(base, phone).debugCode!!, name, E2ee.publicKey(prefs)) }
      .also { E2ee.remember(prefs, it.device.id) }
    val token = auth.token

    /**
     * Returns null if the message cannot be opened for this device. Otherwise it returns the "t"
     * field, or "" when that field is absent.
     */
    fun read(m: Message) = E2ee.open(prefs, m.body, m.iv, m.ephemeralKey, m.keys)?.let { JSONObject(it).optString("t") }

    fun send(chatId: String, text: String) = runBlocking {
      // Seals for every device the chat lists at this moment, then sends as a text message.
      api.sendSealed(base, token, chatId, E2ee.seal(prefs, JSONObject().put("t", text), api.devicesFor(base, token, chatId)), "text")
    }
  }
}
