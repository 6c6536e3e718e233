/*
 * Two Compose screens for the account flow: signing in with Google, then linking the signed-in
 * account to a role. SignInScreen starts GoogleAuth.signIn from a coroutine when the button is
 * tapped, and turns each Result into an on-screen message or into no message at all.
 * RoleLinkScreen calls GoogleAuth.linkRole in a loop until the server answers Ok, and shows the
 * latest LinkResult. In the child case it also shows the account email read from SyncStore. Both
 * screens keep their state in remember, so that state is reset when the screen leaves composition.
 */
package uz.himoya.app.ui.auth

import android.app.Activity
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import uz.himoya.app.R
import uz.himoya.app.sync.GoogleAuth
import uz.himoya.app.sync.Role
import uz.himoya.app.sync.SyncStore
import uz.himoya.app.ui.settings.ServerUrlField
import uz.himoya.app.ui.theme.AppColors

@Composable
fun SignInScreen(activity: Activity) {
    // Captured here because stringResource can only be called from composable code, not inside the
    // launched coroutine.
    val context = LocalContext.current
    // Coroutines launched in this scope are cancelled when the screen leaves composition.
    val scope = rememberCoroutineScope()
    // While true, the button is disabled and its label switches to the busy text, so a second tap
    // cannot start a parallel sign-in.
    var busy by remember { mutableStateOf(false) }
    // Sign-in outcome shown to the user. A cancelled sign-in reports nothing;
    // not-configured / server-unreachable / failure are told in words.
    var error by remember { mutableStateOf<String?>(null) }

    Surface(Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
        Column(
            Modifier
                .fillMaxSize()
                .safeDrawingPadding()
                .padding(horizontal = 20.dp, vertical = 24.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Spacer(Modifier.weight(1f))
            Text(
                stringResource(R.string.app_name),
                style = MaterialTheme.typography.headlineLarge,
                textAlign = TextAlign.Center,
            )
            Spacer(Modifier.height(10.dp))
            Text(
                stringResource(R.string.signin_subtitle),
                style = MaterialTheme.typography.bodyLarge,
                color = AppColors.TextMuted,
                textAlign = TextAlign.Center,
            )
            Spacer(Modifier.weight(1f))

            error?.let {
                Text(
                    it,
                    style = MaterialTheme.typography.bodyMedium,
                    color = AppColors.Danger,
                    textAlign = TextAlign.Center,
                )
                Spacer(Modifier.height(12.dp))
            }

            // The old error is cleared before the new attempt starts, so a stale message is not
            // shown during the retry; busy is reset only after the result has been mapped.
            Button(
                onClick = {
                    busy = true
                    error = null
                    scope.launch {
                        // As an expression, this when must cover every Result case, so a new
                        // Result type will not compile until it gets a message here.
                        error = when (val r = GoogleAuth.signIn(activity)) {
                            GoogleAuth.Result.Ok -> null
                            GoogleAuth.Result.Cancelled -> null // deliberate: no noise
                            GoogleAuth.Result.ServerUnreachable ->
                                context.getString(R.string.error_server)
                            GoogleAuth.Result.NotConfigured ->
                                context.getString(R.string.signin_not_configured)
                            is GoogleAuth.Result.Failed ->
                                context.getString(R.string.signin_failed, r.message)
                        }
                        // Runs after the error has been assigned, so the button is re-enabled with
                        // the new message already in place.
                        busy = false
                    }
                },
                enabled = !busy,
                modifier = Modifier
                    .fillMaxWidth()
                    .height(68.dp),
                shape = RoundedCornerShape(14.dp),
            ) {
                Text(
                    stringResource(
                        if (busy) R.string.signin_busy else R.string.signin_action,
                    ),
                )
            }
            Spacer(Modifier.height(12.dp))
            Text(
                stringResource(R.string.signin_note),
                style = MaterialTheme.typography.bodyMedium,
                color = AppColors.TextMuted,
                textAlign = TextAlign.Center,
            )
            Spacer(Modifier.height(4.dp))
            ServerUrlField()
        }
    }
}

@Composable
fun RoleLinkScreen(role: Role, onBack: () -> Unit) {
    // Only accountEmail is used, to fill the NoInvite text; orEmpty below keeps a missing email
    // from failing.
    val sync by SyncStore.state.collectAsStateWithLifecycle()
    // Stays null until the first linkRole call returns; null shows the same busy text as Ok.
    var result by remember { mutableStateOf<GoogleAuth.LinkResult?>(null) }
    // Used only as a key of the effect below; its value is never read otherwise.
    var retry by remember { mutableIntStateOf(0) }
    // Changing role or retry cancels the running loop and starts a fresh one. For example, a tap
    // during the five-second delay moves retry from 0 to 1, and linkRole is called again at once.
    LaunchedEffect(role, retry) {
        // Poll every few seconds until the server accepts the link.
        while (true) {
            result = GoogleAuth.linkRole(role)
            // Only Ok ends the loop. NoInvite, ServerUnreachable and Failed all wait five seconds
            // and try again. After Ok, nothing polls again until retry or role changes.
            if (result == GoogleAuth.LinkResult.Ok) break
            delay(5_000)
        }
    }
    // Only a child without an invite gets the waiting title. Any other role with NoInvite keeps
    // the busy title but still shows the waiting text below.
    val waiting = role == Role.CHILD && result == GoogleAuth.LinkResult.NoInvite
    Surface(Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
        Column(
            Modifier
                .fillMaxSize()
                .safeDrawingPadding()
                .padding(horizontal = 20.dp, vertical = 24.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Spacer(Modifier.weight(1f))
            Text(
                stringResource(
                    if (waiting) R.string.link_wait_title else R.string.link_busy_title,
                ),
                style = MaterialTheme.typography.headlineLarge,
                textAlign = TextAlign.Center,
            )
            Spacer(Modifier.height(12.dp))
            Text(
                when (val r = result) {
                    null, GoogleAuth.LinkResult.Ok -> stringResource(R.string.link_busy_text)
                    GoogleAuth.LinkResult.NoInvite ->
                        stringResource(R.string.link_wait_text, sync.accountEmail.orEmpty())
                    GoogleAuth.LinkResult.ServerUnreachable ->
                        stringResource(R.string.error_server)
                    is GoogleAuth.LinkResult.Failed ->
                        stringResource(R.string.signin_failed, r.message)
                },
                style = MaterialTheme.typography.bodyLarge,
                color = when (result) {
                    is GoogleAuth.LinkResult.Failed, GoogleAuth.LinkResult.ServerUnreachable ->
                        AppColors.Danger
                    else -> AppColors.TextMuted
                },
                textAlign = TextAlign.Center,
            )
            // The weighted spacers above and below the text split the free height, so the text
            // block stays near the middle.
            Spacer(Modifier.weight(1f))
            // The retry button is always enabled; tapping it while a linkRole call is in flight
            // cancels that call's effect and restarts the loop.
            Button(
                onClick = { retry++ },
                modifier = Modifier
                    .fillMaxWidth()
                    .height(64.dp),
                shape = RoundedCornerShape(14.dp),
                content = AuthLabels.retryLabel,
            )
            Spacer(Modifier.height(8.dp))
            // Leaving this screen through onBack removes it from composition, which also cancels
            // the polling effect.
            TextButton(onClick = onBack, content = AuthLabels.backLabel)
        }
    }
}
