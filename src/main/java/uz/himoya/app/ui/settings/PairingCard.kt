/*
 * Renders the settings card that links this device to a parent account, plus a simpler account
 * card. Both read the shared SyncStore state as lifecycle-aware Compose state. PairingCard
 * branches on whether a deviceToken is stored. Without one, it collects a six-digit code, posts it
 * to the pair endpoint on the IO dispatcher, writes the returned token and child name into
 * SyncStore, marks the policy dirty and calls onPaired. With one, it offers a disconnect that
 * calls the unpair endpoint and then clears the stored token. Since the UI observes SyncStore,
 * each store update switches the card's branch on the next recomposition.
 */
package uz.himoya.app.ui.settings

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.booleanResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.io.IOException
import uz.himoya.app.R
import uz.himoya.app.policy.PolicyRepo
import uz.himoya.app.sync.Api
import uz.himoya.app.sync.SyncStore
import uz.himoya.app.ui.theme.AppColors

/**
 * Pairs this device using a 6-digit code posted to the backend. On success the
 * returned deviceToken and child name are stored. Once paired, the card shows the
 * connected state with an unpair action.
 */
@Composable
fun PairingCard(onPaired: () -> Unit) {
    // Captured here so the coroutine can build error text with getString, because stringResource
    // is composable and cannot be called there.
    val context = LocalContext.current
    // This scope belongs to the composition, so leaving it cancels any pair or unpair request
    // still running.
    val scope = rememberCoroutineScope()
    // The card's branch and labels come only from this store state, so a SyncStore.update is
    // enough to redraw it.
    val state by SyncStore.state.collectAsStateWithLifecycle()
    var code by remember { mutableStateOf("") }
    // busy disables both the disconnect and the pair buttons while a request runs, so a second tap
    // cannot start a parallel call.
    var busy by remember { mutableStateOf(false) }
    // Holds the message shown under the code field; null means no error and also clears the
    // field's error outline.
    var error by remember { mutableStateOf<String?>(null) }

    Card {
        Text(stringResource(R.string.pair_title),
            style = MaterialTheme.typography.bodyLarge.copy(fontWeight = FontWeight.SemiBold))
        Spacer(Modifier.height(4.dp))
        // The only test for being paired is a non-null token; a missing child name is shown as an
        // empty string.
        if (state.deviceToken != null) {
            Text(stringResource(R.string.pair_connected, state.childName ?: ""),
                color = AppColors.Safe, style = MaterialTheme.typography.bodyMedium)
            // The click handler reads the token before launching, so the unpair request carries
            // the token stored at tap time.
            TextButton(
                enabled = !busy,
                onClick = {
                    val token = state.deviceToken
                    busy = true
                    scope.launch {
                        // Best-effort server-side unpair; clear local state either way.
                        withContext(Dispatchers.IO) {
                            // A failed call, I/O or runtime, is absorbed here, so the local state is
                            // still cleared and busy reset.
                            try {
                                // The token goes in the third argument, which the pair request
                                // leaves null, and the body is an empty JSON object.
                                Api.call("POST", "/api/device/unpair", token, JSONObject())
                            } catch (e: IOException) {
                                Unit
                            } catch (e: RuntimeException) {
                                Unit
                            }
                        }
                        // This resets policyVersion to the same -1 value that a successful pairing
                        // writes.
                        SyncStore.update { it.copy(deviceToken = null, childName = null, policyVersion = -1) }
                        // Runs after withContext has returned, back on the composition's
                        // dispatcher, and after the store update.
                        busy = false
                    }
                },
                content = disconnectTextButtonLambda,
            )
        } else {
            Text(stringResource(R.string.pair_hint), color = AppColors.TextMuted,
                style = MaterialTheme.typography.bodyMedium)
            Spacer(Modifier.height(12.dp))
            // Input is sanitised on every keystroke: "12a-3456789" becomes "123456", because
            // non-digits are dropped and only the first six digits are kept. Any edit also clears
            // a previous error.
            OutlinedTextField(
                value = code,
                onValueChange = { code = it.filter { c -> c.isDigit() }.take(6); error = null },
                modifier = Modifier.fillMaxWidth(),
                placeholder = { Text("000000") },
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                singleLine = true,
                isError = error != null,
            )
            if (error != null) {
                Spacer(Modifier.height(4.dp))
                Text(error ?: "", color = AppColors.Danger, style = MaterialTheme.typography.bodyMedium)
            }
            Spacer(Modifier.height(10.dp))
            // Enabled only when exactly six digits are present and no request is in flight.
            Button(
                onClick = {
                    busy = true; error = null
                    scope.launch {
                        try {
                            val res = withContext(Dispatchers.IO) {
                                // No token is sent because the device is not yet paired; the body
                                // carries only the entered code.
                                Api.call("POST", "/api/pair", null, JSONObject().put("code", code))
                            }
                            // getString requires a deviceToken in the response, while optString
                            // falls back to an empty child name.
                            SyncStore.update {
                                it.copy(
                                    deviceToken = res.getString("deviceToken"),
                                    childName = res.optString("childName", ""),
                                    policyVersion = -1,
                                )
                            }
                            // Called only after the new token is in SyncStore, so anything
                            // reacting to the dirty mark sees the new pairing.
                            PolicyRepo.markDirty()
                            // Clearing the code means the field starts empty if this branch is
                            // shown again after an unpair.
                            code = ""
                            onPaired()
                        } catch (e: IOException) {
                            // An I/O failure shows its own message when it has one, otherwise the
                            // generic server error. A runtime failure always shows the generic
                            // text.
                            error = e.message ?: context.getString(R.string.error_server)
                        } catch (e: RuntimeException) {
                            error = context.getString(R.string.error_server)
                        }
                        // Reached after success and after either caught failure, so the button
                        // becomes usable again in those cases.
                        busy = false
                    }
                },
                enabled = !busy && code.length == 6,
                modifier = Modifier.fillMaxWidth().height(56.dp),
                shape = RoundedCornerShape(14.dp),
                content = pairActionButtonLambda,
            )
        }
        Spacer(Modifier.height(8.dp))
        ServerUrlField()   // hidden unless show_server_field is set
    }
}

/**
 * Connection card showing the linked child and the parent account's e-mail.
 * There is no code to enter here.
 */
@Composable
fun AccountCard() {
    // Uses the same store and the same title as PairingCard. Null child name or e-mail values are
    // passed to the format string as empty strings.
    val state by SyncStore.state.collectAsStateWithLifecycle()
    Card {
        Text(stringResource(R.string.pair_title),
            style = MaterialTheme.typography.bodyLarge.copy(fontWeight = FontWeight.SemiBold))
        Spacer(Modifier.height(4.dp))
        Text(stringResource(R.string.account_child_linked, state.childName ?: "", state.accountEmail ?: ""),
            color = AppColors.Safe, style = MaterialTheme.typography.bodyMedium)
        Spacer(Modifier.height(4.dp))
        ServerUrlField()   // hidden unless show_server_field is set
    }
}

/**
 * Compact, advanced server-target field. Hidden entirely unless `show_server_field`
 * is set. When enabled, shows the current backend read-only by default; tapping it
 * reveals an editable field. Only http:// or https:// URLs are saved.
 */
@Composable
fun ServerUrlField() {
    // When the boolean resource is false, nothing below runs, including the store subscription and
    // remembered state.
    if (!booleanResource(R.bool.show_server_field)) return
    val state by SyncStore.state.collectAsStateWithLifecycle()
    var editing by remember { mutableStateOf(false) }
    // Keyed on the stored URL, so the draft resets to the stored value whenever serverUrl changes,
    // for example right after a save.
    var url by remember(state.serverUrl) { mutableStateOf(state.serverUrl) }
    // The read-only label shows the stored URL rather than the draft; tapping it switches to edit
    // mode.
    if (!editing) {
        TextButton(onClick = { editing = true }) {
            Text(stringResource(R.string.server_url_label, state.serverUrl),
                color = AppColors.TextMuted, style = MaterialTheme.typography.bodyMedium)
        }
    } else {
        OutlinedTextField(
            value = url, onValueChange = { url = it },
            modifier = Modifier.fillMaxWidth(),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Uri),
            singleLine = true,
        )
        TextButton(
            onClick = {
                val v = url.trim().trimEnd('/')
                if (v.startsWith("http://") || v.startsWith("https://")) {
                    SyncStore.update { it.copy(serverUrl = v) }
                }
                editing = false
            },
            content = saveTextButtonLambda,
        )
    }
}

/**
 * Button contents are kept as top-level values so the same lambda instance is passed on every
 * recomposition.
 */
private val disconnectTextButtonLambda: @Composable RowScope.() -> Unit = {
    Text(
        stringResource(R.string.pair_disconnect),
        color = AppColors.Danger,
    )
}

private val pairCodePlaceholderLambda: @Composable () -> Unit = {
    Text(stringResource(R.string.pair_code_placeholder))
}

/**
 * Label for the full-width pair button.
 */
private val pairActionButtonLambda: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.pair_action))
}

/**
 * Label for the button that saves the server URL.
 */
private val saveTextButtonLambda: @Composable RowScope.() -> Unit = {
    Text(
        stringResource(R.string.action_save),
        color = AppColors.Accent,
    )
}
