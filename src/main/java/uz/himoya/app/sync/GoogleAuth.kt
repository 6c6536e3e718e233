/*
 * Signs the user in with Google and links the device's chosen role to a server account. The
 * sign-in first reads a Google client ID from the server's config endpoint, then asks Credential
 * Manager for a Google ID token, and then trades that token with the server for a user token. That
 * user token and the account email go into SyncStore. If a role is already stored, sign-in goes on
 * to linkRole, which reads the user token from SyncStore, so sign-in must succeed first. Failures
 * come back as Result or LinkResult values.
 */
package uz.himoya.app.sync

import android.app.Activity
import androidx.credentials.CredentialManager
import androidx.credentials.CustomCredential
import androidx.credentials.GetCredentialRequest
import androidx.credentials.exceptions.GetCredentialCancellationException
import androidx.credentials.exceptions.GetCredentialException
import com.google.android.libraries.identity.googleid.GetSignInWithGoogleOption
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential
import com.google.android.libraries.identity.googleid.GoogleIdTokenParsingException
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

object GoogleAuth {

    sealed interface Result {
        data object Ok : Result
        /** Server sozlanmagan (Google Client ID yoʻq) */
        data object NotConfigured : Result
        data object Cancelled : Result
        data class Failed(val message: String) : Result
        data object ServerUnreachable : Result
    }

    sealed interface LinkResult {
        data object Ok : LinkResult
        /** Juftlash kodi hali berilmagan (404) */
        data object NoInvite : LinkResult
        data class Failed(val message: String) : LinkResult
        data object ServerUnreachable : LinkResult
    }

    /** Google akkauntga kirish va serverdan foydalanuvchi tokenini olish. */
    suspend fun signIn(activity: Activity): Result {
        // A blank client ID means the server has Google sign-in turned off, and no credential
        // prompt is shown.
        val clientId = try {
            withContext(Dispatchers.IO) { Api.call("GET", "/api/config") }
                .optString("googleClientId")
        } catch (e: IOException) {
            return Result.ServerUnreachable
        } catch (e: RuntimeException) {
            // e.g. a port out of range in the saved address: the server can't be reached either.
            return Result.ServerUnreachable
        }
        if (clientId.isBlank()) return Result.NotConfigured

        val request = GetCredentialRequest.Builder()
            .addCredentialOption(
                GetSignInWithGoogleOption.Builder(clientId).build()
            )
            .build()

        // getCredential can show account-picker UI on the given activity. A user dismissal is
        // caught first as Cancelled, ahead of the broader GetCredentialException.
        val response = try {
            CredentialManager.create(activity).getCredential(activity, request)
        } catch (e: GetCredentialCancellationException) {
            return Result.Cancelled
        } catch (e: GetCredentialException) {
            // Qurilmada Google hisobi yoʻqligi va hokazo
            return Result.Failed(e.message ?: e.type)
        }

        val credential = response.credential
        // Only a Google ID token credential is accepted. Any other credential type ends sign-in as
        // Failed.
        if (credential !is CustomCredential ||
            credential.type != GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL
        ) {
            return Result.Failed("Kutilmagan javob turi")
        }
        val idToken = try {
            GoogleIdTokenCredential.createFrom(credential.data).idToken
        } catch (e: GoogleIdTokenParsingException) {
            return Result.Failed("Google javobini o'qib bo'lmadi")
        }

        try {
            val body = withContext(Dispatchers.IO) {
                Api.call(
                    "POST", "/api/auth/google",
                    null, JSONObject().put("idToken", idToken),
                )
            }
            // When the server reply has no email, the account label falls back to the literal
            // "Google".
            SyncStore.update {
                it.copy(
                    userToken = body.getString("userToken"),
                    accountEmail = body.optString("email").ifBlank { "Google" },
                )
            }
        } catch (e: ApiException) {
            return Result.Failed(e.message ?: "HTTP ${e.status}")
        } catch (e: IOException) {
            return Result.ServerUnreachable
        } catch (e: RuntimeException) {
            // Runtime errors while reading the server reply are reported as a malformed response,
            // not as a network failure.
            return Result.Failed("Server javobi noto'g'ri")
        }

        // Olingan rolda avtomatik juftlash
        val role = SyncStore.current.role
        // The LinkResult is ignored here, so sign-in still returns Ok when automatic linking
        // fails.
        if (role != null) linkRole(role)
        return Result.Ok
    }

    /** Joriy rol uchun serverga moslab tokenini yaratish/olish. */
    suspend fun linkRole(role: Role): LinkResult {
        // The snapshot is taken once. The child branch compares the new token against this
        // snapshot, not against state changed during the call.
        val st = SyncStore.current
        val user = st.userToken ?: return LinkResult.Failed("Avval Google orqali kiring")
        try {
            when (role) {
                Role.PARENT -> {
                    val req = JSONObject()
                    // With no stored parent token, the request body is an empty JSON object.
                    st.parentToken?.let { req.put("parentToken", it) }
                    val body = withContext(Dispatchers.IO) {
                        Api.call("POST", "/api/me/parent", user, req)
                    }
                    SyncStore.update { it.copy(parentToken = body.getString("parentToken")) }
                }
                Role.CHILD -> {
                    val req = JSONObject()
                    st.deviceToken?.let { req.put("deviceToken", it) }
                    val body = withContext(Dispatchers.IO) {
                        Api.call("POST", "/api/me/child", user, req)
                    }
                    val newDeviceToken = body.getString("deviceToken")
                    // Example: stored "a" and returned "b" gives changed = true, so policyVersion
                    // is reset to -1. If "a" comes back, the stored version is kept.
                    val changed = newDeviceToken != st.deviceToken
                    SyncStore.update {
                        it.copy(
                            deviceToken = newDeviceToken,
                            childName = body.optString("childName"),
                            parentToken = null,
                            // Qurilma tokeni o'zgargan bo'lsa, policyVersion -1 ga tushiriladi
                            policyVersion = if (changed) -1 else it.policyVersion,
                        )
                    }
                }
            }
            return LinkResult.Ok
        } catch (e: ApiException) {
            // A 401 clears the account through signOut. Device token and child name are kept.
            if (e.status == 401) { signOut(); return LinkResult.Failed(e.message ?: "401") }
            if (e.status == 404) {
                // Only a child's device link is cleared on 404. A parent's tokens stay as they
                // were.
                if (role == Role.CHILD) SyncStore.update {
                    it.copy(deviceToken = null, childName = null, policyVersion = -1)
                }
                return LinkResult.NoInvite
            }
            return LinkResult.Failed(e.message ?: "HTTP ${e.status}")
        } catch (e: IOException) {
            return LinkResult.ServerUnreachable
        } catch (e: RuntimeException) {
            return LinkResult.Failed("Server javobi noto'g'ri")
        }
    }

    fun signOut() {
        // Only account fields are cleared. The role, device token, child name and policy version
        // are left in place.
        SyncStore.update { it.copy(userToken = null, parentToken = null, accountEmail = null) }
    }
}
