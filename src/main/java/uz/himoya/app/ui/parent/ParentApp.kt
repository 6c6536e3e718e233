/*
 * Parent-role screens: polls the server for the parent's child devices and pending invites every
 * five seconds and switches between a home list, an add-child form, a per-device detail page and a
 * per-device rules editor. ParentApp owns the polled lists, the server clock and the current page,
 * and passes snapshots down to the screens as plain values plus callbacks that change the page.
 * deviceStatus turns a device's flags and its last-seen gap against the server clock into the
 * label and colour shared by the home cards and the detail page. Actions that talk to the server
 * (answering a request, inviting a child, removing a device, saving a rule) run in coroutines
 * launched from the screen's own scope. Most of them receive MutableState objects so their results
 * land back in the screen's state after the click handler has returned.
 */
package uz.himoya.app.ui.parent

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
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
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import uz.himoya.app.R
import uz.himoya.app.policy.TimeText
import uz.himoya.app.sync.BlockEvent
import uz.himoya.app.sync.ChildDevice
import uz.himoya.app.sync.Invite
import uz.himoya.app.sync.SyncStore
import uz.himoya.app.sync.UnlockRequest
import uz.himoya.app.ui.settings.Card
import uz.himoya.app.ui.settings.ServerUrlField
import uz.himoya.app.ui.settings.SettingsScreen
import uz.himoya.app.ui.theme.AppColors
import uz.himoya.app.vpn.TimeMath
import java.io.IOException

// Parent side: the children's status and pending unlock requests, invites,
// adding a child, and per-child detail and rules.

private const val REFRESH_MS = 5_000L

// how long after the last sign of life a child still counts as online
private const val ONLINE_WINDOW_MS = 90_000L

/**
 * Which screen ParentApp shows; RULES and DETAIL render only while the selected device is still in
 * the latest polled list, otherwise the home screen is shown even though the page value is
 * unchanged.
 */
private enum class ParentPage { HOME, ADD_CHILD, DETAIL, RULES }

@Composable
fun ParentApp(onSwitchRole: () -> Unit, onSignOut: () -> Unit) {
    // Only serverUrl is read here, as the key that restarts the polling loop.
    val sync by SyncStore.state.collectAsStateWithLifecycle()
    var devices by remember { mutableStateOf<List<ChildDevice>>(emptyList()) }
    var invites by remember { mutableStateOf<List<Invite>>(emptyList()) }
    var serverTime by remember { mutableLongStateOf(0L) }
    // Stays false until the first successful load, so the home summary line never describes the
    // initial empty list as "no children".
    var loaded by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    var page by remember { mutableStateOf(ParentPage.HOME) }
    var selectedId by remember { mutableStateOf<String?>(null) }
    val context = LocalContext.current

    // Keyed on the server URL, so changing it cancels this loop and starts a new one with an
    // immediate fetch; leaving composition also cancels it, at the latest inside delay.
    LaunchedEffect(sync.serverUrl) {
        while (true) {
            try {
                // loadDevices runs on the IO dispatcher; devices, invites and server time are
                // assigned together from the same result.
                val fresh = withContext(Dispatchers.IO) { loadDevices() }
                devices = fresh.devices
                invites = fresh.invites
                serverTime = fresh.serverTime
                loaded = true
                error = null
            } catch (e: IOException) {
                error = context.getString(R.string.error_server)
            } catch (e: RuntimeException) {
                error = context.getString(R.string.error_server)
            }
            // The delay sits outside the try, so every pass waits REFRESH_MS whether it succeeded
            // or failed.
            delay(REFRESH_MS)
        }
    }

    // Looked up again on every recomposition, so detail and rules screens show each fresh poll; a
    // device that drops out of the list makes selected null and sends the user back to home.
    val selected = devices.find { it.id == selectedId }
    when {
        // ADD_CHILD is checked first because it is the only page that needs no selected device.
        page == ParentPage.ADD_CHILD -> {
            // System back goes to the same page as the on-screen back button.
            BackHandler { page = ParentPage.HOME }
            AddChildScreen(onBack = { page = ParentPage.HOME })
        }
        page == ParentPage.RULES && selected != null -> {
            BackHandler { page = ParentPage.DETAIL }
            RulesScreen(selected, onBack = { page = ParentPage.DETAIL })
        }
        page == ParentPage.DETAIL && selected != null -> {
            BackHandler { page = ParentPage.HOME }
            DeviceDetailScreen(
                device = selected,
                serverTime = serverTime,
                onBack = { page = ParentPage.HOME },
                onOpenRules = { page = ParentPage.RULES },
                onRemoved = {
                    devices = devices.filterNot { it.id == selected.id }
                    page = ParentPage.HOME
                },
            )
        }
        else -> ParentHomeScreen(
            devices = devices,
            invites = invites,
            serverTime = serverTime,
            loaded = loaded,
            error = error,
            onOpenDevice = { id ->
                selectedId = id
                page = ParentPage.DETAIL
            },
            onAddChild = { page = ParentPage.ADD_CHILD },
            onSwitchRole = onSwitchRole,
            onSignOut = onSignOut,
        )
    }
}

/**
 * Status text and the colour used for both the text and the dot on the device card.
 */
private data class DeviceStatus(val text: String, val color: Color)

@Composable
private fun deviceStatus(device: ChildDevice, serverTime: Long): DeviceStatus {
    val gone = serverTime - device.lastSeenAt
    return when {
        !device.protectionOn ->
            DeviceStatus(stringResource(R.string.parent_status_off), AppColors.Danger)
        gone > ONLINE_WINDOW_MS -> {
            // Whole minutes since last seen, by integer division. Example: a gap of 200_000 ms
            // passes the 90_000 ms window and gives 3 minutes, so the minutes string gets 3.
            val minutes = (gone / 60_000).coerceAtLeast(1)
            val text = when {
                minutes < 60 -> stringResource(R.string.parent_last_seen_minutes, minutes)
                // Hours are also integer-divided; 150 minutes shows as 2 hours.
                minutes < TimeText.MINUTES_PER_DAY -> stringResource(R.string.parent_last_seen_hours, minutes / 60)
                else -> stringResource(R.string.parent_last_seen_days, minutes / TimeText.MINUTES_PER_DAY)
            }
            DeviceStatus(text, AppColors.TextMuted)
        }
        device.bedtimeActive ->
            DeviceStatus(stringResource(R.string.parent_status_bedtime), AppColors.Accent)
        else ->
            DeviceStatus(stringResource(R.string.status_on_title), AppColors.Safe)
    }
}

/**
 * Shared layout for every parent screen: full-size background, insets kept clear of system bars,
 * vertical scrolling, and 16 dp between children.
 */
@Composable
private fun Page(content: @Composable () -> Unit) {
    Surface(modifier = Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .safeDrawingPadding()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 20.dp, vertical = 16.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) { content() }
    }
}

/**
 * Back button and title in one row; the button's content comes from ParentLabels.
 */
@Composable
private fun Header(title: String, onBack: () -> Unit) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        TextButton(
            onClick = onBack,
            contentPadding = PaddingValues(horizontal = 4.dp),
            content = ParentLabels.backButtonLabel,
        )
        Spacer(Modifier.width(8.dp))
        Text(title, style = MaterialTheme.typography.titleLarge)
    }
}

/**
 * Home list. It gets all data from ParentApp and reports navigation through callbacks; only
 * request answers are sent from here.
 */
@Composable
private fun ParentHomeScreen(
    devices: List<ChildDevice>,
    invites: List<Invite>,
    serverTime: Long,
    loaded: Boolean,
    error: String?,
    onOpenDevice: (String) -> Unit,
    onAddChild: () -> Unit,
    onSwitchRole: () -> Unit,
    onSignOut: () -> Unit,
) {
    val scope = rememberCoroutineScope()
    // ids of requests answered this session, so their card leaves immediately
    // instead of waiting for the server to report the new status
    val answeredState = remember { mutableStateOf(setOf<String>()) }
    var answered by answeredState
    Page {
        Text(stringResource(R.string.parent_title), style = MaterialTheme.typography.titleLarge)

        if (error != null) {
            Card {
                Text(error, color = AppColors.Danger, style = MaterialTheme.typography.bodyLarge.copy(fontWeight = FontWeight.SemiBold))
                Spacer(Modifier.height(4.dp))
                Text(stringResource(R.string.error_server_hint), color = AppColors.TextMuted, style = MaterialTheme.typography.bodyMedium)
            }
        }

        // one-line summary of all children
        if (loaded) {
            // Counts only devices with protection off; offline devices are not counted as at risk.
            val atRisk = devices.count { !it.protectionOn }
            // Example: no devices and one invite gives the "waiting" text; three devices with one
            // off gives the risk text with 1.
            val summary = when {
                devices.isEmpty() && invites.isNotEmpty() -> stringResource(R.string.parent_summary_waiting)
                devices.isEmpty() -> stringResource(R.string.parent_summary_empty)
                atRisk == 0 -> stringResource(R.string.parent_summary_ok)
                else -> stringResource(R.string.parent_summary_risk, atRisk)
            }
            Text(
                summary,
                color = when {
                    // An empty device list is muted even when invites are waiting.
                    devices.isEmpty() -> AppColors.TextMuted
                    atRisk == 0 -> AppColors.Safe
                    else -> AppColors.Danger
                },
                style = MaterialTheme.typography.bodyLarge,
            )
        }

        // unanswered requests come before the device cards
        devices.forEach { device ->
            device.requests
                .filter { it.status == UnlockRequest.PENDING && it.id !in answered }
                .forEach { request ->
                    RequestCard(
                        childName = device.name,
                        request = request,
                        onAnswer = { minutes ->
                            answered = answered + request.id
                            scope.launch { answerUnlockRequest(request, minutes, answeredState) }
                        },
                    )
                }
        }

        devices.forEach { device ->
            val status = deviceStatus(device, serverTime)
            // Clipping before clickable keeps the press ripple inside the card's 18 dp corners.
            Box(
                modifier = Modifier.clip(RoundedCornerShape(18.dp)).clickable { onOpenDevice(device.id) },
            ) {
                Card {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Box(Modifier.size(14.dp).clip(CircleShape).background(status.color))
                        Spacer(Modifier.width(10.dp))
                        Text(device.name, style = MaterialTheme.typography.titleLarge, modifier = Modifier.weight(1f))
                    }
                    Spacer(Modifier.height(6.dp))
                    Text(status.text, color = status.color, style = MaterialTheme.typography.bodyLarge)
                    Spacer(Modifier.height(4.dp))
                    Text(
                        stringResource(R.string.parent_blocked_count, device.blocked),
                        color = AppColors.TextMuted,
                        style = MaterialTheme.typography.bodyMedium,
                    )
                }
            }
        }

        // Invites are shown after the devices and cannot be opened.
        invites.forEach { invite ->
            Card {
                Text(invite.childName, style = MaterialTheme.typography.titleLarge)
                Spacer(Modifier.height(4.dp))
                Text(
                    stringResource(R.string.parent_invite_pending, invite.email),
                    color = AppColors.TextMuted,
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
        }

        Button(
            onClick = onAddChild,
            modifier = Modifier.fillMaxWidth().height(64.dp),
            shape = RoundedCornerShape(14.dp),
        ) {
            Text(stringResource(R.string.parent_add_child), style = MaterialTheme.typography.titleLarge)
        }

        // Collected again here only for the account email; a null email fills the label with an
        // empty string.
        val sync by SyncStore.state.collectAsStateWithLifecycle()
        Text(
            stringResource(R.string.account_label, sync.accountEmail ?: ""),
            color = AppColors.TextMuted,
            style = MaterialTheme.typography.bodyMedium,
        )

        ServerUrlField()

        TextButton(onClick = onSwitchRole, content = ParentLabels.switchRoleButtonLabel)
        TextButton(onClick = onSignOut, content = ParentLabels.signOutButtonLabel)
    }
}

// A bordered card for one pending unlock request.
@Composable
private fun RequestCard(
    childName: String,
    request: UnlockRequest,
    onAnswer: (Int?) -> Unit,
) {
    // The accent border marks request cards apart from the plain device cards below them.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(18.dp))
            .background(AppColors.Surface)
            .border(1.5.dp, AppColors.Accent, RoundedCornerShape(18.dp))
            .padding(18.dp),
    ) {
        Text(
            stringResource(R.string.parent_request_title, childName),
            style = MaterialTheme.typography.bodyLarge.copy(fontWeight = FontWeight.SemiBold),
        )
        Spacer(Modifier.height(6.dp))
        Text(
            request.domain,
            style = MaterialTheme.typography.bodyLarge.copy(fontFamily = FontFamily.Monospace),
        )
        // The note line, with its spacer, is skipped when the note is blank.
        if (request.note.isNotBlank()) {
            Spacer(Modifier.height(4.dp))
            Text(
                stringResource(R.string.parent_request_note, request.note),
                color = AppColors.TextMuted,
                style = MaterialTheme.typography.bodyMedium,
            )
        }
        Spacer(Modifier.height(12.dp))
        // answers in minutes; -1 is the "today" choice, null denies
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            // Each button passes its minute count to onAnswer: 15 and 60 as given, -1 for the
            // whole-day choice.
            AnswerButton(stringResource(R.string.parent_allow_15), Modifier.weight(1f)) { onAnswer(15) }
            AnswerButton(stringResource(R.string.parent_allow_60), Modifier.weight(1f)) { onAnswer(60) }
            AnswerButton(stringResource(R.string.parent_allow_today), Modifier.weight(1f)) { onAnswer(-1) }
        }
        TextButton(onClick = { onAnswer(null) }) {
            Text(stringResource(R.string.parent_deny), color = AppColors.TextMuted)
        }
    }
}

@Composable
private fun AnswerButton(label: String, modifier: Modifier, onClick: () -> Unit) {
    Button(
        onClick = onClick,
        modifier = modifier.height(56.dp),
        shape = RoundedCornerShape(14.dp),
        contentPadding = PaddingValues(horizontal = 4.dp),
    ) {
        // A single line with narrow padding, so a long label is clipped instead of changing the
        // button height.
        Text(label, fontSize = 17.sp, maxLines = 1)
    }
}

/**
 * Invite form. Each field is remembered as its own MutableState so submitAddChild can read the
 * inputs and write done, error and busy after the click handler returns.
 */
@Composable
private fun AddChildScreen(onBack: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val nameState = remember { mutableStateOf("") }
    val emailState = remember { mutableStateOf("") }
    val busyState = remember { mutableStateOf(false) }
    val errorState = remember { mutableStateOf<String?>(null) }
    val doneState = remember { mutableStateOf(false) }
    var name by nameState
    var email by emailState
    var busy by busyState
    var error by errorState
    val done by doneState

    Page {
        Header(stringResource(R.string.parent_add_child), onBack)

        if (!done) {
            Card {
                Text(stringResource(R.string.parent_child_name), style = MaterialTheme.typography.bodyLarge.copy(fontWeight = FontWeight.SemiBold))
                Spacer(Modifier.height(8.dp))
                OutlinedTextField(
                    value = name,
                    onValueChange = { name = it.take(40) },
                    modifier = Modifier.fillMaxWidth(),
                    placeholder = ParentLabels.childNamePlaceholder,
                    singleLine = true,
                )

                Spacer(Modifier.height(16.dp))
                Text(stringResource(R.string.parent_child_email), style = MaterialTheme.typography.bodyLarge.copy(fontWeight = FontWeight.SemiBold))
                Spacer(Modifier.height(4.dp))
                Text(stringResource(R.string.parent_child_email_hint), color = AppColors.TextMuted, style = MaterialTheme.typography.bodyMedium)
                Spacer(Modifier.height(8.dp))
                OutlinedTextField(
                    value = email,
                    onValueChange = { email = it.trim().take(200); error = null },
                    modifier = Modifier.fillMaxWidth(),
                    placeholder = { Text(stringResource(R.string.parent_child_email_placeholder)) },
                    isError = error != null,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email),
                    singleLine = true,
                )
                // The error text appears under the email field and also puts that field in its
                // error style.
                if (error != null)
                {
                    Spacer(Modifier.height(6.dp))
                    Text(error ?: "", color = AppColors.Danger, style = MaterialTheme.typography.bodyMedium)
                }

                Spacer(Modifier.height(12.dp))
                // busy is set before the launch so the button disables on this frame. submitAddChild
                // reports back through the three states.
                Button(
                    onClick = {
                        busy = true
                        error = null
                        scope.launch {
                            // submitAddChild receives the state objects themselves, not their
                            // current values.
                            submitAddChild(context, nameState, emailState, doneState, errorState, busyState)
                        }
                    },
                    modifier = Modifier.fillMaxWidth().height(56.dp),
                    enabled = !busy && name.isNotBlank() && email.contains("@"),
                    shape = RoundedCornerShape(14.dp),
                ) {
                    Text(stringResource(R.string.action_continue), style = MaterialTheme.typography.titleLarge)
                }
            }
        } else {
            Card {
                // Once done is set the form is replaced by this confirmation, which repeats the
                // entered name and email.
                Text(stringResource(R.string.parent_invite_done_title, name.trim()), color = AppColors.Safe, style = MaterialTheme.typography.bodyLarge.copy(fontWeight = FontWeight.SemiBold))
                Spacer(Modifier.height(10.dp))
                Text(stringResource(R.string.parent_add_child_steps, email.trim()), style = MaterialTheme.typography.bodyLarge)
            }
            // Nothing is reset here; going back removes the screen from composition, so its
            // remembered state is dropped.
            Button(
                onClick = onBack,
                modifier = Modifier.fillMaxWidth().height(64.dp),
                shape = RoundedCornerShape(14.dp),
                content = ParentLabels.doneButtonLabel,
            )
        }
    }
}

/**
 * Detail page for one device, redrawn with each poll because ParentApp passes in the freshly found
 * device.
 */
@Composable
private fun DeviceDetailScreen(
    device: ChildDevice,
    serverTime: Long,
    onBack: () -> Unit,
    onOpenRules: () -> Unit,
    onRemoved: () -> Unit,
) {
    val scope = rememberCoroutineScope()
    // two-step confirmation before the device is removed
    val confirmState = remember { mutableStateOf(false) }
    var confirm by confirmState
    val status = deviceStatus(device, serverTime)
    Page {
        Header(device.name, onBack)
        Card {
            Text(status.text, color = status.color, style = MaterialTheme.typography.titleLarge)
            Spacer(Modifier.height(8.dp))
            Text(
                stringResource(R.string.request_counters, device.checked, device.blocked),
                color = AppColors.TextMuted,
                style = MaterialTheme.typography.bodyMedium.copy(fontFamily = FontFamily.Monospace),
            )
            // The warning shows only while protection is on and alwaysOn compares equal to false.
            if (device.protectionOn && device.alwaysOn == false) {
                Spacer(Modifier.height(8.dp))
                Text(
                    stringResource(R.string.parent_always_on_missing),
                    color = AppColors.Warn,
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
        }
        Button(onClick = onOpenRules, modifier = Modifier.fillMaxWidth().height(64.dp), shape = RoundedCornerShape(14.dp)) {
            Text(stringResource(R.string.parent_rules), style = MaterialTheme.typography.titleLarge)
        }

        Card {
            Text(stringResource(R.string.parent_recent_blocks), style = MaterialTheme.typography.bodyLarge.copy(fontWeight = FontWeight.SemiBold))
            // The placeholder is shown only for an empty event list; otherwise each event follows
            // a 10 dp gap.
            if (device.events.isEmpty()) {
                Spacer(Modifier.height(6.dp))
                Text(stringResource(R.string.parent_no_blocks), color = AppColors.TextMuted, style = MaterialTheme.typography.bodyMedium)
            }
            device.events.forEach { event ->
                Spacer(Modifier.height(10.dp))
                BlockRow(event)
            }
        }

        // First tap only arms the button and switches its label; the second tap launches the
        // removal with onRemoved as its completion callback.
        OutlinedButton(
            onClick = {
                if (!confirm) {
                    confirm = true
                } else {
                    scope.launch { confirmRemoveDevice(device, confirmState, onRemoved) }
                }
            },
            modifier = Modifier.fillMaxWidth().height(56.dp),
            shape = RoundedCornerShape(14.dp),
        ) {
            Text(stringResource(if (confirm) R.string.parent_remove_confirm else R.string.parent_remove), color = AppColors.Danger)
        }
    }
}

@Composable
private fun BlockRow(event: BlockEvent) {
    // Any reason other than the two named strings, unknown ones included, gets the adult label.
    val reason = when (event.reason) {
        "GAMBLING" -> R.string.block_reason_gambling_short
        "FAMILY_LIST" -> R.string.block_reason_family_short
        else -> R.string.block_reason_adult_short
    }
    Row(verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            Text(event.domain, style = MaterialTheme.typography.bodyLarge.copy(fontFamily = FontFamily.Monospace))
            Text(stringResource(reason), color = AppColors.TextMuted, style = MaterialTheme.typography.bodyMedium)
        }
        Text(
            TimeText.format(TimeMath.minuteOfDay(event.atUtcMs)),
            color = AppColors.TextMuted,
            style = MaterialTheme.typography.bodyMedium.copy(fontFamily = FontFamily.Monospace),
        )
    }
}

// The regular settings screen, editing the child's policy with the child's apps.
@Composable
private fun RulesScreen(device: ChildDevice, onBack: () -> Unit) {
    val scope = rememberCoroutineScope()
    // Keyed on the device id, so polls that deliver a new device object with the same id do not
    // overwrite edits in progress; the polled policy is read only when the screen opens.
    var policy by remember(device.id) { mutableStateOf(device.policy) }
    var saveFailed by remember(device.id) { mutableStateOf(false) }
    SettingsScreen(
        policy = policy,
        onChange = { change ->
            val next = change(policy)
            policy = next
            scope.launch { saveFailed = !saveRule(device, next) }
        },
        onBack = onBack,
        title = stringResource(R.string.parent_rules_title, device.name),
        showClock = false,
        extra = if (saveFailed) {
            { Text(stringResource(R.string.error_server), color = AppColors.Danger) }
        } else null,
        apps = device.apps,
        appGuardEnabled = device.appGuardOn,
    )
}
