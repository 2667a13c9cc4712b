// Stand-in for Google's sign-in service and the Play services credential provider, which can't be
// had here. Credential Manager reaches it through the <service> the manifest names. It answers a
// Google ID token request for the account named by `account` (or -Dgoogle.account): an unsigned
// token whose claims carry that account and the requested server client id as audience, which the
// stand-in server (WoxServer) checks. With no account named it answers as a dismissed picker does.
package app.rennelia.stubs

import android.content.Context
import android.os.CancellationSignal
import androidx.credentials.ClearCredentialStateRequest
import androidx.credentials.CreateCredentialRequest
import androidx.credentials.CreateCredentialResponse
import androidx.credentials.CredentialManagerCallback
import androidx.credentials.CredentialProvider
import androidx.credentials.GetCredentialRequest
import androidx.credentials.GetCredentialResponse
import androidx.credentials.exceptions.ClearCredentialException
import androidx.credentials.exceptions.CreateCredentialException
import androidx.credentials.exceptions.CreateCredentialUnsupportedException
import androidx.credentials.exceptions.GetCredentialCancellationException
import androidx.credentials.exceptions.GetCredentialException
import androidx.credentials.exceptions.NoCredentialException
import com.google.android.libraries.identity.googleid.GetGoogleIdOption
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential
import java.util.Base64
import java.util.concurrent.Executor
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

@Suppress("UNUSED_PARAMETER")
class GoogleStandIn(context: Context) : CredentialProvider {
  companion object {
    /** The Google account the picker returns; null is a user who dismisses it. */
    var account: String? = System.getProperty("google.account")
  }

  override fun isAvailableOnDevice() = true

  override fun onGetCredential(
    context: Context, request: GetCredentialRequest, cancellationSignal: CancellationSignal?, executor: Executor,
    callback: CredentialManagerCallback<GetCredentialResponse, GetCredentialException>,
  ) {
    val option = request.credentialOptions.filterIsInstance<GetGoogleIdOption>().firstOrNull()
      ?: return executor.execute { callback.onError(NoCredentialException("Only Google ID tokens are offered")) }
    val picked = account ?: return executor.execute { callback.onError(GetCredentialCancellationException("No account was picked")) }
    val name = picked.substringBefore("@")
    val claims = buildJsonObject { put("iss", "stand-in"); put("aud", option.serverClientId); put("sub", picked); put("email", picked); put("name", name) }
    val encode = { text: String -> Base64.getUrlEncoder().withoutPadding().encodeToString(text.toByteArray()) }
    val token = encode("{\"alg\":\"none\"}") + "." + encode(claims.toString()) + "."
    val credential = GoogleIdTokenCredential.Builder().setId(picked).setIdToken(token).setDisplayName(name).build()
    executor.execute { callback.onResult(GetCredentialResponse(credential)) }
  }

  override fun onCreateCredential(
    context: Context, request: CreateCredentialRequest, cancellationSignal: CancellationSignal?, executor: Executor,
    callback: CredentialManagerCallback<CreateCredentialResponse, CreateCredentialException>,
  ) = executor.execute { callback.onError(CreateCredentialUnsupportedException("Nothing can be saved here")) }

  override fun onClearCredential(
    request: ClearCredentialStateRequest, cancellationSignal: CancellationSignal?, executor: Executor,
    callback: CredentialManagerCallback<Void?, ClearCredentialException>,
  ) = executor.execute { callback.onResult(null) }
}
