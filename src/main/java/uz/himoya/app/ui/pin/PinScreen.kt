/*
 * Shows a keypad screen that either sets a new PIN (entered twice and compared) or checks an
 * existing one against the PinStore. Digits build up in `entered` up to PinHasher.MAX_LENGTH, and
 * Continue is enabled only when PinHasher.isValidPin accepts them. `submit` then branches by mode.
 * Store calls run on Dispatchers.Default behind a `busy` flag that disables input. In VERIFY mode,
 * a lock deadline from the store blocks input, and a ticking effect counts it down.
 */
package uz.himoya.app.ui.pin

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import uz.himoya.app.R
import uz.himoya.app.guard.PinHasher
import uz.himoya.app.guard.PinResult
import uz.himoya.app.guard.PinStore
import uz.himoya.app.ui.theme.AppColors

/**
 * Shared PIN screen used for both creating a new PIN (with confirmation) and
 * verifying an existing one.
 *
 * The only secondary action is cancel, shown whenever [onCancel] is provided.
 */
@Composable
fun PinScreen(
    mode: PinMode,
    pinStore: PinStore,
    onSuccess: () -> Unit,
    onCancel: (() -> Unit)? = null,
    verifySubtitle: Int = R.string.pin_verify_subtitle,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()

    var entered by remember { mutableStateOf("") }
    // Holds the first entry in CREATE mode. Null means the user is still on the first step, which
    // also picks the title.
    var first by remember { mutableStateOf<String?>(null) }
    var error by remember { mutableStateOf<String?>(null) }
    // While true, the keypad and Continue are disabled, so a second submit cannot start during a
    // pending store call.
    var busy by remember { mutableStateOf(false) }
    // Epoch-millis lock deadline, read from the store once when this screen first composes. Later
    // it changes only through a Locked result.
    var lockedUntil by remember { mutableLongStateOf(pinStore.lockedUntil()) }
    var now by remember { mutableLongStateOf(System.currentTimeMillis()) }

    // Tick twice a second while locked so the countdown stays current.
    LaunchedEffect(lockedUntil) {
        // The loop exits once the deadline passes. A new lockedUntil value cancels this loop and
        // starts a fresh one.
        while (System.currentTimeMillis() < lockedUntil) {
            now = System.currentTimeMillis()
            delay(500)
        }
        // A final tick after the loop, so `remainingSec` reaches 0 and the keys re-enable.
        now = System.currentTimeMillis()
    }

    // Rounds up to whole seconds, so the countdown never shows 0 while still locked. For example,
    // 1500 ms left gives (1500+999)/1000 = 2, 1 ms gives 1, and a past deadline is clamped to 0.
    val remainingSec = ((lockedUntil - now + 999) / 1000).coerceAtLeast(0)
    // A stored lock blocks input only when verifying. CREATE mode ignores it.
    val locked = mode == PinMode.VERIFY && remainingSec > 0
    val keysEnabled = !busy && !locked

    // Uses whatever is in `entered` at call time. Validity is enforced only by the Continue
    // button's enabled state.
    fun submit() {
        val pin = entered
        when (mode) {
            PinMode.CREATE -> {
                val f = first
                // First step: keep the candidate, clear the dots and wait for the repeat.
                if (f == null) {
                    first = pin
                    entered = ""
                    error = null
                } else if (f == pin) {
                    busy = true
                    scope.launch {
                        withContext(Dispatchers.Default) { pinStore.setPin(pin) }
                        busy = false
                        onSuccess()
                    }
                } else {
                    // A mismatch discards both entries and restarts from the first step, with an
                    // error shown.
                    first = null
                    entered = ""
                    error = context.getString(R.string.pin_mismatch)
                }
            }
            PinMode.VERIFY -> {
                // Set before launching, so the next recomposition disables input before the store
                // answers.
                busy = true
                scope.launch {
                    val result = withContext(Dispatchers.Default) { pinStore.verify(pin) }
                    busy = false
                    // The input is cleared for every outcome, including a wrong PIN.
                    entered = ""
                    when (result) {
                        PinResult.Ok -> onSuccess()
                        is PinResult.Wrong ->
                            error = context.getString(R.string.pin_wrong, result.attemptsLeft)
                        is PinResult.Locked -> {
                            // The error is cleared because the locked countdown text replaces it.
                            // The new deadline restarts the ticking effect.
                            error = null
                            lockedUntil = result.untilMillis
                        }
                    }
                }
            }
        }
    }

    // VERIFY always uses one title. CREATE switches titles once the first entry is stored.
    val title =
        if (mode == PinMode.VERIFY) {
            R.string.pin_verify_title
        } else if (first == null) {
            R.string.pin_create_title
        } else {
            R.string.pin_repeat_title
        }
    // The caller-supplied subtitle applies only in VERIFY mode.
    val subtitle = if (mode == PinMode.CREATE) R.string.pin_create_subtitle else verifySubtitle

    Surface(modifier = Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
        Column(
            modifier =
                Modifier.fillMaxSize()
                    .safeDrawingPadding()
                    .padding(horizontal = 20.dp, vertical = 24.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Spacer(Modifier.height(24.dp))
            Text(
                stringResource(title),
                style = MaterialTheme.typography.titleLarge,
                textAlign = TextAlign.Center,
            )
            Spacer(Modifier.height(8.dp))
            Text(
                stringResource(subtitle),
                style = MaterialTheme.typography.bodyMedium,
                color = AppColors.TextMuted,
                textAlign = TextAlign.Center,
            )

            Spacer(Modifier.height(28.dp))
            PinDots(filled = entered.length)

            Spacer(Modifier.height(16.dp))
            // The locked countdown takes precedence over any error. The fixed 48.dp height keeps
            // the layout from shifting when the message appears or clears.
            Text(
                text = if (locked) {
                    stringResource(R.string.pin_locked, remainingSec)
                } else {
                    error.orEmpty()
                },
                style = MaterialTheme.typography.bodyMedium,
                color = AppColors.Danger,
                textAlign = TextAlign.Center,
                modifier = Modifier.height(48.dp),
            )

            // Takes the free vertical space, pushing the keypad and Continue to the bottom.
            Spacer(Modifier.weight(1f))

            Keypad(
                enabled = keysEnabled,
                onDigit = {
                    if (entered.length < PinHasher.MAX_LENGTH) {
                        // Digits past MAX_LENGTH are silently ignored. Typing a digit also clears
                        // the previous error.
                        entered += it
                        error = null
                    }
                },
                onBackspace = { entered = entered.dropLast(1) },
                onCancel = onCancel,
            )

            Spacer(Modifier.height(20.dp))
            // Enabled only when input is allowed and isValidPin accepts the current digits.
            Button(
                onClick = ::submit,
                enabled = keysEnabled && PinHasher.isValidPin(entered),
                modifier = Modifier.fillMaxWidth().height(64.dp),
                shape = RoundedCornerShape(14.dp),
            ) { ContinueLabel() }
        }
    }
}

@Composable
private fun PinDots(filled: Int) {
    // Draws MAX_LENGTH circles and highlights the first `filled` of them. A count above the
    // maximum simply fills every circle.
    Row(horizontalArrangement = Arrangement.spacedBy(14.dp)) {
        repeat(PinHasher.MAX_LENGTH) { i ->
            Box(
                modifier =
                    Modifier.size(18.dp)
                        .clip(CircleShape)
                        .background(if (i < filled) AppColors.Accent else AppColors.Surface)
                        .border(
                            1.5.dp,
                            if (i < filled) AppColors.Accent else AppColors.Border,
                            CircleShape,
                        ),
            )
        }
    }
}

@Composable
private fun Keypad(
    enabled: Boolean,
    onDigit: (String) -> Unit,
    onBackspace: () -> Unit,
    onCancel: (() -> Unit)?,
) {
    // Only digits 1–9 come from this table. The bottom row with cancel, 0 and backspace is built
    // separately below.
    val rows = listOf(listOf("1", "2", "3"), listOf("4", "5", "6"), listOf("7", "8", "9"))
    Column(
        verticalArrangement = Arrangement.spacedBy(14.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        rows.forEach { row ->
            Row(horizontalArrangement = Arrangement.spacedBy(22.dp)) {
                row.forEach { d ->
                    Key(label = d, enabled = enabled, onClick = { onDigit(d) })
                }
            }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(22.dp)) {
            // Cancel is shown only when a handler is provided, as a lighter, compact control that stays
            // enabled; otherwise an empty slot keeps the grid aligned.
            if (onCancel != null) {
                Key(
                    label = stringResource(R.string.action_cancel),
                    enabled = true,
                    onClick = onCancel,
                    filled = false,
                    small = true,
                )
            } else {
                Spacer(Modifier.size(KeySize))
            }
            // Zero and backspace follow `enabled`, so they lock together with the digits, unlike
            // cancel.
            Key(label = "0", enabled = enabled, onClick = { onDigit("0") })
            Key(label = "\u2190", enabled = enabled, onClick = onBackspace, filled = false)
        }
    }
}

@Composable
private fun Key(
    label: String,
    enabled: Boolean,
    filled: Boolean = true,
    small: Boolean = false,
    onClick: () -> Unit,
) {
    // Filled keys get the surface colour and a border, while unfilled ones blend into the
    // background without a border. A disabled key ignores taps, and its label turns muted.
    Box(
        modifier =
            Modifier.size(KeySize)
                .clip(CircleShape)
                .background(if (filled) AppColors.Surface else AppColors.Bg)
                .then(
                    if (filled) {
                        Modifier.border(1.dp, AppColors.Border, CircleShape)
                    } else {
                        Modifier
                    }
                )
                .clickable(enabled = enabled, onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            label,
            fontSize = if (small) 17.sp else 30.sp,
            color = if (enabled) AppColors.Text else AppColors.TextMuted,
        )
    }
}

/**
 * Shared by every key and by the placeholder spacer, so the bottom row lines up with the digit
 * rows.
 */
private val KeySize = 78.dp
