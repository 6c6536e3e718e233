/*
 * Lays out the policy settings as a scrolling column of bordered cards: bedtime, gambling, a
 * personal blacklist and whitelist, and per-app blocking, followed by optional extra content. The
 * screen keeps no copy of the policy. Each control calls onChange with a Policy-to-Policy function
 * built with copy, and the caller applies it and passes the result back in as policy. These update
 * functions are remembered per onChange, and also per app or domain where a row needs its own
 * callback, so children receive stable lambdas across recompositions. Private composables supply
 * the shared switch row, time stepper, domain entry and live clock.
 */
package uz.himoya.app.ui.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay
import uz.himoya.app.R
import uz.himoya.app.apps.AppInfo
import uz.himoya.app.policy.DomainText
import uz.himoya.app.policy.Policy
import uz.himoya.app.policy.TimeText
import uz.himoya.app.ui.theme.AppColors
import uz.himoya.app.vpn.TrustedClock

/** The settings screen: bedtime, gambling, blacklist, whitelist and apps. */
@Composable
fun SettingsScreen(
    policy: Policy,
    onChange: ((Policy) -> Policy) -> Unit,
    onBack: () -> Unit,
    // Screen headline; null → the default "Settings" title.
    title: String? = null,
    // Show the live-clock caption.
    showClock: Boolean = true,
    // Extra sections appended below the shared body.
    extra: @Composable (() -> Unit)? = null,
    apps: List<AppInfo> = emptyList(),
    appGuardEnabled: Boolean? = null,
    onEnableAppGuard: (() -> Unit)? = null,
) {
    // The column is inset for system bars and then scrolls. Because the padding comes after
    // verticalScroll, it applies to the scrolled content rather than to the viewport.
    Surface(Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
        Column(
            Modifier
                .fillMaxSize()
                .safeDrawingPadding()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 20.dp, vertical = 16.dp),
            verticalArrangement = Arrangement.spacedBy(20.dp),
        ) {
            // The header row holds the back button followed by the caller's title, or the default
            // settings title when none is given.
            Row(verticalAlignment = Alignment.CenterVertically) {
                TextButton(
                    onClick = onBack,
                    contentPadding = PaddingValues(horizontal = 4.dp),
                    content = backTextButtonLambda,
                )
                Spacer(Modifier.width(8.dp))
                Text(
                    title ?: stringResource(R.string.settings_title),
                    style = MaterialTheme.typography.titleLarge,
                )
            }

            // --- bedtime --------------------------------------------------------
            Card {
                // Each transform edits the policy it is handed (s), not the policy parameter
                // captured here, so it carries no stale copy of the other fields.
                SwitchRow(
                    title = stringResource(R.string.settings_bedtime),
                    description = stringResource(R.string.settings_bedtime_desc),
                    checked = policy.bedtimeEnabled,
                    onCheckedChange = remember(onChange) { { v: Boolean -> onChange { s -> s.copy(bedtimeEnabled = v) } } },
                )
                // Only the clock caption depends on showClock; the bedtime switch and the steppers
                // are shown regardless.
                if (showClock) {
                    // The trusted time behind bedtime, shown read-only.
                    Spacer(Modifier.height(10.dp))
                    CurrentTime()
                }
                // Turning bedtime off only hides the steppers. The copy above changes
                // bedtimeEnabled alone, so the start and end minutes are kept for when it is
                // turned back on.
                if (policy.bedtimeEnabled) {
                    Spacer(Modifier.height(12.dp))
                    // The time is set with a +/- stepper, so no digits are typed.
                    TimeStepper(
                        label = stringResource(R.string.settings_bedtime_start),
                        minuteOfDay = policy.bedtimeStart,
                        onShift = remember(onChange) {
                            { shift: Int -> onChange { s -> s.copy(bedtimeStart = TimeText.shift(s.bedtimeStart, shift)) } }
                        },
                    )
                    // Start and end are stepped independently; how a sum past midnight or below
                    // zero is handled is left to TimeText.shift.
                    Spacer(Modifier.height(8.dp))
                    // The end stepper mirrors the start stepper but writes bedtimeEnd.
                    TimeStepper(
                        label = stringResource(R.string.settings_bedtime_end),
                        minuteOfDay = policy.bedtimeEnd,
                        onShift = remember(onChange) {
                            { shift: Int -> onChange { s -> s.copy(bedtimeEnd = TimeText.shift(s.bedtimeEnd, shift)) } }
                        },
                    )
                }
            }

            // --- gambling -------------------------------------------------------
            Card {
                // A single switch; the gambling list itself is not edited on this screen.
                SwitchRow(
                    title = stringResource(R.string.settings_gambling),
                    description = stringResource(R.string.settings_gambling_desc),
                    checked = policy.blockGambling,
                    onCheckedChange = remember(onChange) { { v: Boolean -> onChange { s -> s.copy(blockGambling = v) } } },
                )
            }

            // --- my blacklist ---------------------------------------------------
            Card {
                // Adding a domain here also removes it from the whitelist, so this screen never
                // leaves a domain in both lists. For example, adding "a.com" while it is
                // whitelisted moves it over. Removing touches only this list.
                DomainList(
                    title = stringResource(R.string.settings_blacklist),
                    description = stringResource(R.string.settings_blacklist_desc),
                    domains = policy.blacklist,
                    onAdd = remember(onChange) {
                        { domain: String ->
                            onChange { s -> s.copy(blacklist = s.blacklist + domain, whitelist = s.whitelist - domain) }
                        }
                    },
                    onRemove = remember(onChange) { { domain: String -> onChange { s -> s.copy(blacklist = s.blacklist - domain) } } },
                )
            }

            // --- my whitelist ---------------------------------------------------
            Card {
                // Mirror of the blacklist card: adding a domain here drops it from the blacklist.
                DomainList(
                    title = stringResource(R.string.settings_whitelist),
                    description = stringResource(R.string.settings_whitelist_desc),
                    domains = policy.whitelist,
                    onAdd = remember(onChange) {
                        { domain: String ->
                            onChange { s -> s.copy(whitelist = s.whitelist + domain, blacklist = s.blacklist - domain) }
                        }
                    },
                    onRemove = remember(onChange) { { domain: String -> onChange { s -> s.copy(whitelist = s.whitelist - domain) } } },
                )
            }

            // --- apps -----------------------------------------------------------
            Card {
                // Receives the raw onChange, so AppsSection builds its own update lambdas.
                AppsSection(
                    policy = policy,
                    onChange = onChange,
                    apps = apps,
                    appGuardEnabled = appGuardEnabled,
                    onEnableAppGuard = onEnableAppGuard,
                )
            }

            // Caller-supplied sections sit after the shared cards and before the bottom spacer.
            extra?.invoke()
            Spacer(Modifier.height(8.dp))
        }
    }
}

/**
 * Only appGuardEnabled == false shows the warning; both null and true skip it. Whether an enable
 * button appears depends solely on onEnableAppGuard being non-null.
 */
@Composable
private fun AppsSection(
    policy: Policy,
    onChange: ((Policy) -> Policy) -> Unit,
    apps: List<AppInfo>,
    appGuardEnabled: Boolean?,
    onEnableAppGuard: (() -> Unit)?,
) {
    Text(
        stringResource(R.string.apps_title),
        style = MaterialTheme.typography.bodyLarge.copy(fontWeight = FontWeight.SemiBold),
    )
    // While the app-guard is off these settings have no effect — say so instead of
    // presenting a silent section.
    if (appGuardEnabled == false) {
        Spacer(Modifier.height(8.dp))
        // With a callback available, the text that goes with the enable button is shown; without
        // one, the alternate text is shown and no button is added.
        Text(
            stringResource(
                if (onEnableAppGuard != null) R.string.apps_permission_needed
                else R.string.apps_permission_needed_parent,
            ),
            color = AppColors.Warn,
            style = MaterialTheme.typography.bodyMedium,
        )
        if (onEnableAppGuard != null) {
            Spacer(Modifier.height(8.dp))
            // Full-width button to enable the app guard.
            Button(
                onClick = onEnableAppGuard,
                modifier = Modifier.fillMaxWidth().height(56.dp),
                shape = RoundedCornerShape(14.dp),
                content = appsPermissionActionLambda,
            )
        }
    }
    Spacer(Modifier.height(14.dp))
    // The settings lock and store lock are plain policy flags, each written through its own copy.
    SwitchRow(
        title = stringResource(R.string.apps_lock_settings),
        description = stringResource(R.string.apps_lock_settings_desc),
        checked = policy.lockSettings,
        onCheckedChange = remember(onChange) { { on: Boolean -> onChange { it.copy(lockSettings = on) } } },
    )
    Spacer(Modifier.height(14.dp))
    SwitchRow(
        title = stringResource(R.string.apps_lock_store),
        description = stringResource(R.string.apps_lock_store_desc),
        checked = policy.lockStore,
        onCheckedChange = remember(onChange) { { on: Boolean -> onChange { it.copy(lockStore = on) } } },
    )

    Spacer(Modifier.height(18.dp))
    Text(
        stringResource(R.string.apps_block_title),
        style = MaterialTheme.typography.bodyLarge.copy(fontWeight = FontWeight.SemiBold),
    )
    Spacer(Modifier.height(4.dp))
    // The description switches to the empty-list text when no apps were supplied; the header above
    // is shown either way.
    Text(
        if (apps.isEmpty()) stringResource(R.string.apps_list_empty)
        else stringResource(R.string.apps_block_desc),
        color = AppColors.TextMuted,
        style = MaterialTheme.typography.bodyMedium,
    )
    // Rows follow the order of the apps list as given; nothing here sorts it.
    apps.forEach { app ->
        Row(
            Modifier.padding(top = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(app.label, Modifier.weight(1f), style = MaterialTheme.typography.bodyLarge)
            Spacer(Modifier.width(12.dp))
            // Keyed on the app as well as onChange, so each row keeps a callback bound to its own
            // package name. Switching on adds that package to blockedApps and switching off
            // removes it.
            val onCheckedChange = remember(onChange, app) {
                { on: Boolean ->
                    onChange {
                        it.copy(
                            blockedApps = if (on) it.blockedApps + app.packageName
                            else it.blockedApps - app.packageName,
                        )
                    }
                }
            }
            // The checked state is derived from policy, so the switch only moves once the caller
            // passes the updated policy back.
            Switch(
                checked = app.packageName in policy.blockedApps,
                onCheckedChange = onCheckedChange,
            )
        }
    }
}

/** The time the bedtime window will actually be judged against. */
@Composable
private fun CurrentTime() {
    // Read the shared TrustedClock.
    var minute by remember { mutableIntStateOf(TrustedClock.minuteOfDay()) }
    // Initial values are read synchronously so the first frame already shows a time before the
    // loop starts.
    var synced by remember { mutableStateOf(TrustedClock.isSynced) }
    // Keyed on Unit, the loop starts once when the caption enters composition and stops when it
    // leaves. The shown minute can therefore lag the clock by up to five seconds.
    LaunchedEffect(Unit) {
        // Refresh the minute and the sync state every 5 seconds.
        while (true) {
            minute = TrustedClock.minuteOfDay()
            synced = TrustedClock.isSynced
            delay(5_000)
        }
    }
    // The sync flag selects both the text variant and the colour: Safe when the network time is in
    // use, Warn when it falls back to device time.
    Text(
        text = stringResource(
            if (synced) R.string.settings_time_network else R.string.settings_time_device,
            TimeText.format(minute),
        ),
        color = if (synced) AppColors.Safe else AppColors.Warn,
        style = MaterialTheme.typography.bodyMedium,
    )
}

/** Rounded, bordered container used for each settings section. */
@Composable
fun Card(content: @Composable () -> Unit) {
    // The clip comes before the background so the fill gets rounded corners. The border uses the
    // same 18 dp shape, and the inner padding sits inside the border.
    Column(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(18.dp))
            .background(AppColors.Surface)
            .border(1.dp, AppColors.Border, RoundedCornerShape(18.dp))
            .padding(18.dp),
    ) { content() }
}

/**
 * The text column takes all remaining width through weight, which keeps the switch pinned to the
 * row's end.
 */
@Composable
private fun SwitchRow(
    title: String,
    description: String,
    checked: Boolean,
    onCheckedChange: (Boolean) -> Unit,
) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            Text(title, style = MaterialTheme.typography.bodyLarge.copy(fontWeight = FontWeight.SemiBold))
            Spacer(Modifier.height(4.dp))
            Text(description, color = AppColors.TextMuted, style = MaterialTheme.typography.bodyMedium)
        }
        Spacer(Modifier.width(12.dp))
        Switch(checked = checked, onCheckedChange = onCheckedChange)
    }
}

/**
 * A 24h time as two big ± buttons around the value, stepping 30 minutes.
 * No keyboard is involved.
 */
@Composable
private fun TimeStepper(label: String, minuteOfDay: Int, onShift: (Int) -> Unit) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text(label, Modifier.weight(1f), style = MaterialTheme.typography.bodyLarge)
        // Each tap moves the time by thirty minutes. For example, 22:00 (minute 1320) minus one
        // step asks TimeText.shift for 1290, which is 21:30.
        StepButton("−") { onShift(-TIME_STEP_MINUTES) }
        Text(
            TimeText.format(minuteOfDay),
            modifier = Modifier.padding(horizontal = 14.dp),
            fontSize = 24.sp,
            fontWeight = FontWeight.SemiBold,
            fontFamily = FontFamily.Monospace,
        )
        StepButton("+") { onShift(TIME_STEP_MINUTES) }
    }
}

/**
 * One step size serves both buttons, negated for the minus button.
 */
private const val TIME_STEP_MINUTES = 30

@Composable
private fun StepButton(label: String, onClick: () -> Unit) {
    // Zero content padding leaves the whole 52 dp circle for the 24 sp label.
    OutlinedButton(
        onClick = onClick,
        modifier = Modifier.size(52.dp),
        shape = CircleShape,
        contentPadding = PaddingValues(0.dp),
    ) { Text(label, fontSize = 24.sp, color = AppColors.Accent) }
}

@Composable
private fun DomainList(
    title: String,
    description: String,
    domains: Set<String>,
    onAdd: (String) -> Unit,
    onRemove: (String) -> Unit,
) {
    // The typed text and the invalid flag are local to each DomainList, so the blacklist and
    // whitelist cards keep separate drafts.
    var input by remember { mutableStateOf("") }
    var invalid by remember { mutableStateOf(false) }

    Text(title, style = MaterialTheme.typography.bodyLarge.copy(fontWeight = FontWeight.SemiBold))
    Spacer(Modifier.height(4.dp))
    Text(description, color = AppColors.TextMuted, style = MaterialTheme.typography.bodyMedium)

    Spacer(Modifier.height(12.dp))
    // Any edit clears the invalid flag, so the error text disappears as soon as the user types.
    OutlinedTextField(
        value = input,
        onValueChange = { input = it; invalid = false },
        modifier = Modifier.fillMaxWidth(),
        placeholder = { Text("example.com") },
        singleLine = true,
        isError = invalid,
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Uri, imeAction = ImeAction.Done),
    )
    if (invalid) {
        Spacer(Modifier.height(4.dp))
        Text(
            stringResource(R.string.settings_domain_invalid),
            color = AppColors.Danger,
            style = MaterialTheme.typography.bodyMedium,
        )
    }
    Spacer(Modifier.height(10.dp))
    // Although it is remembered only against onAdd, the lambda reads input through its state
    // delegate, so it always sees the current text.
    val onClick = remember(onAdd) {
        {
            // A null result from normalize marks the input invalid and keeps it for correction.
            // Otherwise the normalized domain is added and the field is cleared.
            val clean = DomainText.normalize(input)
            if (clean == null) invalid = true
            else { onAdd(clean); input = "" }
        }
    }
    // Whitespace-only input counts as blank, so the button stays disabled until real text is
    // typed.
    Button(
        onClick = onClick,
        modifier = Modifier.fillMaxWidth().height(56.dp),
        enabled = input.isNotBlank(),
        shape = RoundedCornerShape(14.dp),
        content = addButtonLambda,
    )

    if (domains.isEmpty()) {
        Spacer(Modifier.height(12.dp))
        Text(stringResource(R.string.settings_list_empty), color = AppColors.TextMuted, style = MaterialTheme.typography.bodyMedium)
    } else {
        // The set is sorted with natural String ordering for display only; the stored set is not
        // changed.
        domains.sorted().forEach { domain ->
            Row(Modifier.padding(top = 6.dp), verticalAlignment = Alignment.CenterVertically) {
                Text(
                    domain,
                    Modifier.weight(1f),
                    style = MaterialTheme.typography.bodyLarge.copy(fontFamily = FontFamily.Monospace),
                )
                // Remembered per domain so each row's remove button keeps a stable callback bound
                // to its own entry.
                val onRemoveDomain = remember(onRemove, domain) { { onRemove(domain) } }
                TextButton(onClick = onRemoveDomain, content = removeTextButtonLambda)
            }
        }
    }
}

/**
 * These shared labels are top-level values, so buttons receive the same content lambda on every
 * recomposition.
 */
private val backTextButtonLambda: @Composable RowScope.() -> Unit = {
    Text(
        stringResource(R.string.action_back),
        color = AppColors.Accent,
    )
}

private val appsPermissionActionLambda: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.apps_permission_action))
}

private val settingsDomainPlaceholderLambda: @Composable () -> Unit = {
    Text(stringResource(R.string.settings_domain_placeholder))
}

private val addButtonLambda: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.action_add))
}

private val removeTextButtonLambda: @Composable RowScope.() -> Unit = {
    Text(
        stringResource(R.string.action_remove),
        color = AppColors.Danger,
    )
}
