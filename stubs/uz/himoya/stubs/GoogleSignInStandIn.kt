/*
 * STAND-IN for Google sign-in (a sign-in service is not rebuilt here). A plain androidx.credentials
 * CredentialProvider: it answers the app's GetSignInWithGoogleOption with a Google ID-token
 * credential for the account the run chose, a token "header.payload.sig" whose payload carries the
 * request's client id as "aud" and the account's e-mail, which SyncServer checks at /api/auth/google.
 * Robolectric lets it in without touching the app: the framework credential service is switched
 * off and the provider is registered with the shadow package manager (install()).
 */
package uz.himoya.stubs

import android.app.Application
import android.content.Context
import android.os.Bundle
import android.os.CancellationSignal
import android.content.pm.ServiceInfo
import androidx.credentials.ClearCredentialStateRequest
import androidx.credentials.CreateCredentialRequest
import androidx.credentials.CreateCredentialResponse
import androidx.credentials.CredentialManagerCallback
import androidx.credentials.CredentialProvider
import androidx.credentials.CustomCredential
import androidx.credentials.GetCredentialRequest
import androidx.credentials.GetCredentialResponse
import androidx.credentials.exceptions.ClearCredentialException
import androidx.credentials.exceptions.CreateCredentialException
import androidx.credentials.exceptions.CreateCredentialUnsupportedException
import androidx.credentials.exceptions.GetCredentialException
import androidx.credentials.exceptions.NoCredentialException
import com.google.android.libraries.identity.googleid.GetSignInWithGoogleOption
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential
import java.util.Base64
import java.util.concurrent.Executor
import org.json.JSONObject
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowServiceManager

class GoogleSignInStandIn(@Suppress("unused") private val context: Context) : CredentialProvider {

    override fun isAvailableOnDevice(): Boolean = true

    override fun onGetCredential(
        context: Context, request: GetCredentialRequest, cancellationSignal: CancellationSignal?,
        executor: Executor, callback: CredentialManagerCallback<GetCredentialResponse, GetCredentialException>,
    ) {
        val option = request.credentialOptions.filterIsInstance<GetSignInWithGoogleOption>().firstOrNull()
        val failure = error
        executor.execute {
            when {
                failure != null -> callback.onError(failure)
                option == null -> callback.onError(NoCredentialException("Google hisobi so'ralmadi"))
                else -> {
                    val credential = GoogleIdTokenCredential.Builder()
                        .setId(account)
                        .setIdToken(idToken(option.serverClientId, account))
                        .build()
                    callback.onResult(GetCredentialResponse(CustomCredential(credential.type, credential.data)))
                }
            }
        }
    }

    override fun onCreateCredential(
        context: Context, request: CreateCredentialRequest, cancellationSignal: CancellationSignal?,
        executor: Executor, callback: CredentialManagerCallback<CreateCredentialResponse, CreateCredentialException>,
    ) = executor.execute { callback.onError(CreateCredentialUnsupportedException("stand-in")) }

    override fun onClearCredential(
        request: ClearCredentialStateRequest, cancellationSignal: CancellationSignal?,
        executor: Executor, callback: CredentialManagerCallback<Void?, ClearCredentialException>,
    ) = executor.execute { callback.onResult(null) }

    companion object {
        /** The Google account that signs in. */
        @Volatile var account = "parent@example.com"
        /** When set, the sign-in answers with this error (a cancelled or failed sign-in). */
        @Volatile var error: GetCredentialException? = null

        fun idToken(clientId: String, email: String): String {
            val enc = Base64.getUrlEncoder().withoutPadding()
            val header = JSONObject().put("alg", "none").put("typ", "JWT").toString()
            val payload = JSONObject().put("aud", clientId).put("email", email)
                .put("exp", System.currentTimeMillis() / 1000 + 3600).toString()
            return enc.encodeToString(header.toByteArray()) + "." + enc.encodeToString(payload.toByteArray()) + ".stand-in"
        }

        /** Before the activity exists: framework credential service off, this provider registered. */
        fun install(app: Application) {
            ShadowServiceManager.setServiceAvailability(Context.CREDENTIAL_SERVICE, false)
            shadowOf(app.packageManager).addOrUpdateService(ServiceInfo().apply {
                packageName = app.packageName
                name = "uz.himoya.stubs.GoogleSignInHolder"
                metaData = Bundle().apply {
                    putString("androidx.credentials.CREDENTIAL_PROVIDER_KEY", GoogleSignInStandIn::class.java.name)
                }
            })
        }
    }
}
