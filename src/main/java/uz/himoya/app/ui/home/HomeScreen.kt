/*
 * Renders the home screen from state that the caller passes in, and reports taps back only through
 * the callback parameters. It keeps no state of its own beyond animations and scroll position.
 * HomeScreen maps the ProtectionStatus to an animated orb color and scale, a title and a subtitle.
 * It then adds the request counters, a private DNS warning and the always-on VPN hint when their
 * conditions hold. AlwaysOnCard chooses between a short line of text and an InfoCard, StatusOrb
 * draws two nested circles, and the two previews render the ON and OFF cases.
 */
package uz.himoya.app.ui.home

import androidx.compose.animation.Crossfade
import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.rememberScrollState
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
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import uz.himoya.app.R
import uz.himoya.app.ui.theme.AppColors
import uz.himoya.app.ui.theme.AppTheme
import uz.himoya.app.vpn.ProtectionStatus
import uz.himoya.app.vpn.SystemVpnSettings

/**
 * Главный экран: состояние защиты, кнопка включения/выключения
 * и подсказки о системных настройках VPN и частного DNS.
 */
@Composable
fun HomeScreen(
    status: ProtectionStatus,
    checkedRequests: Long,
    blockedRequests: Long,
    systemSettings: SystemVpnSettings,
    privateDnsProvider: String?,
    bedtimeActive: Boolean,
    bedtimeEnd: String,
    onTurnOn: () -> Unit,
    onTurnOff: () -> Unit,
    onOpenSettings: () -> Unit,
    onOpenVpnSettings: () -> Unit,
    onOpenNetworkSettings: () -> Unit,
) {
    // Режим сна показывается только при включённой защите.
    val bedtimeOn = status == ProtectionStatus.ON && bedtimeActive
    // The orb color follows the status, and bedtime turns the ON color from Safe to Accent.
    // Switching from OFF to ON fades from Warn to Safe over 250 ms, and STARTING uses the same
    // accent color as bedtime.
    val orbColor by animateColorAsState(
        targetValue = when (status) {
            ProtectionStatus.ON -> if (bedtimeOn) AppColors.Accent else AppColors.Safe
            ProtectionStatus.STARTING -> AppColors.Accent
            ProtectionStatus.OFF -> AppColors.Warn
        },
        animationSpec = tween(250),
        label = "orbColor",
    )
    // Any status other than ON shrinks the orb to 92%, so a 180 dp orb draws at about 165.6 dp.
    // The spring with damping 0.6 lets the size overshoot slightly before it settles when
    // protection turns on.
    val orbScale by animateFloatAsState(
        targetValue = if (status == ProtectionStatus.ON) 1f else 0.92f,
        animationSpec = spring(dampingRatio = 0.6f),
        label = "orbScale",
    )

    // Title and subtitle are resolved as resource ids here and turned into text further down,
    // where the bedtime case can replace them without touching these branches.
    val title = when (status) {
        ProtectionStatus.ON -> R.string.status_on_title
        ProtectionStatus.STARTING -> R.string.status_starting_title
        ProtectionStatus.OFF -> R.string.status_off_title
    }
    val subtitle = when (status) {
        ProtectionStatus.ON -> R.string.status_on_subtitle
        ProtectionStatus.STARTING -> R.string.status_starting_subtitle
        ProtectionStatus.OFF -> R.string.status_off_subtitle
    }

    Surface(modifier = Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                // safeDrawingPadding — сразу и под строкой уведомлений, и над всплывающим
                // «вырезом», и над панелью жестов.
                .safeDrawingPadding()
                .padding(horizontal = 20.dp, vertical = 24.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // Верхняя панель — только заголовок и кнопка настроек.
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Weight 1 gives the app name all the width the settings button leaves free, which
                // pushes the button to the end of the row.
                Text(
                    stringResource(R.string.app_name),
                    style = MaterialTheme.typography.titleLarge,
                    modifier = Modifier.weight(1f),
                )
                // This button only forwards the tap to onOpenSettings; the screen does no
                // navigation of its own.
                TextButton(onClick = onOpenSettings) { Text("⚙") }
            }

            // Основная зона занимает всё свободное место и прокручивается.
            Column(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxWidth()
                    .verticalScroll(rememberScrollState())
                    .padding(vertical = 16.dp),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // Центральный круг-индикатор состояния.
                StatusOrb(
                    isOn = status == ProtectionStatus.ON,
                    color = orbColor,
                    modifier = Modifier
                        .size(180.dp)
                        .scale(orbScale),
                )
                Spacer(Modifier.height(28.dp))
                // While bedtime is on, the bedtime title replaces the ON title. bedtimeOn is false
                // for STARTING and OFF, so the status title is used in those states.
                Text(
                    stringResource(if (bedtimeOn) R.string.bedtime_title else title),
                    style = MaterialTheme.typography.headlineLarge,
                    textAlign = TextAlign.Center,
                )
                Spacer(Modifier.height(8.dp))
                Text(
                    if (bedtimeOn) {
                        // bedtimeEnd goes into the format string exactly as given, for example
                        // "07:00" in the previews, with no parsing or checking here.
                        stringResource(R.string.bedtime_closed_until, bedtimeEnd)
                    } else {
                        stringResource(subtitle)
                    },
                    style = MaterialTheme.typography.bodyLarge,
                    color = AppColors.TextMuted,
                    textAlign = TextAlign.Center,
                )
                // The counters appear only in the ON state. Both Long values are passed in
                // checked-then-blocked order, so the resource string must expect them in that
                // order.
                if (status == ProtectionStatus.ON) {
                    Spacer(Modifier.height(12.dp))
                    // Monospace digits have equal width, so the line does not jitter in width as
                    // the counts change.
                    Text(
                        stringResource(R.string.request_counters, checkedRequests, blockedRequests),
                        style = MaterialTheme.typography.bodyMedium.copy(fontFamily = FontFamily.Monospace),
                        color = AppColors.TextMuted,
                        textAlign = TextAlign.Center,
                    )
                }
                // Включённый частный DNS может обходить фильтрацию.
                if (privateDnsProvider != null) {
                    // This card does not depend on status, so it also appears while protection is
                    // off or starting. It shows the provider name in its text and always uses the
                    // warning style, which routes its action to the network settings.
                    Spacer(Modifier.height(20.dp))
                    InfoCard(
                        title = stringResource(R.string.private_dns_title),
                        text = stringResource(R.string.private_dns_text, privateDnsProvider),
                        warning = true,
                        onAction = onOpenNetworkSettings,
                    )
                }
                // The always-on hint is shown only while the status is ON and is hidden for OFF
                // and STARTING.
                if (status == ProtectionStatus.ON) {
                    Spacer(Modifier.height(20.dp))
                    AlwaysOnCard(systemSettings, onOpenVpnSettings)
                }
            }

            // Кнопки и примечание закреплены возле нижнего края.
            when (status) {
                // While protection is on, an outlined button with a thin border turns it off, and
                // its label content comes from HomeScreenParts.
                ProtectionStatus.ON -> {
                    OutlinedButton(
                        onClick = onTurnOff,
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(64.dp),
                        shape = RoundedCornerShape(14.dp),
                        border = BorderStroke(1.dp, AppColors.Border),
                        content = HomeScreenParts.turnOffLabel,
                    )
                }
                else -> {
                    // STARTING and OFF share this button, but it is enabled only for OFF, so a
                    // start that is already in progress cannot be requested again.
                    Button(
                        onClick = onTurnOn,
                        enabled = status == ProtectionStatus.OFF,
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(64.dp),
                        shape = RoundedCornerShape(14.dp),
                        content = HomeScreenParts.turnOnLabel,
                    )
                }
            }

            // The disclaimer sits below the buttons and outside the scrolling area, so it stays at
            // the bottom edge however long the middle content grows.
            Spacer(Modifier.height(16.dp))
            Text(
                stringResource(R.string.disclaimer),
                style = MaterialTheme.typography.bodyMedium,
                color = AppColors.TextMuted,
                textAlign = TextAlign.Center,
            )
        }
    }
}

/**
 * Состояние системного «постоянного VPN»: короткая отметка, если он включён без блокировки,
 * иначе карточка с переходом в настройки VPN.
 */
@Composable
private fun AlwaysOnCard(settings: SystemVpnSettings, onOpenVpnSettings: () -> Unit) {
    // Both flags are compared with true, so a null value counts as off.
    val lockdown = settings.lockdown == true
    // Always-on without lockdown is the one case shown as a short confirmation line in the safe
    // color. The early return then skips the card.
    if (settings.alwaysOn == true && !lockdown) {
        Text(
            stringResource(R.string.always_on_active),
            style = MaterialTheme.typography.bodyMedium,
            color = AppColors.Safe,
            textAlign = TextAlign.Center,
        )
        return
    }
    // Otherwise, lockdown selects the warning variant even when always-on is also set. With
    // neither flag set, or a null always-on, the neutral always-on card is shown. Both variants
    // open the VPN settings.
    InfoCard(
        title = stringResource(if (lockdown) R.string.lockdown_title else R.string.always_on_title),
        text = stringResource(if (lockdown) R.string.lockdown_text else R.string.always_on_text),
        warning = lockdown,
        onAction = onOpenVpnSettings,
    )
}

/** Карточка-подсказка с заголовком, текстом и кнопкой перехода в настройки. */
@Composable
private fun InfoCard(title: String, text: String, warning: Boolean, onAction: () -> Unit) {
    // Clipping before background rounds the fill to the same 18 dp shape that the border draws,
    // and the border turns Warn for warnings. The bottom padding is only 6 dp because the
    // TextButton at the end adds its own inner spacing.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(18.dp))
            .background(AppColors.Surface)
            .border(1.dp, if (warning) AppColors.Warn else AppColors.Border, RoundedCornerShape(18.dp))
            .padding(start = 18.dp, top = 16.dp, end = 18.dp, bottom = 6.dp),
    ) {
        Text(
            title,
            style = MaterialTheme.typography.bodyLarge.copy(fontWeight = FontWeight.SemiBold),
            color = AppColors.Text,
        )
        Spacer(Modifier.height(6.dp))
        Text(
            text,
            style = MaterialTheme.typography.bodyMedium,
            color = AppColors.TextMuted,
        )
        // Every card uses the same action label; only its color changes, Warn for warnings and
        // Accent otherwise.
        TextButton(onClick = onAction) {
            Text(
                stringResource(R.string.action_open_settings),
                color = if (warning) AppColors.Warn else AppColors.Accent,
            )
        }
    }
}

/** Большой мягкий круг, цвет которого отражает состояние защиты. */
@Composable
private fun StatusOrb(isOn: Boolean, color: Color, modifier: Modifier = Modifier) {
    // Свечение — более светлый внешний круг.
    Box(
        modifier
            .clip(CircleShape)
            .background(color.copy(alpha = 0.14f)),
        contentAlignment = Alignment.Center,
    ) {
        // The inner circle fills 72% of the outer one, about 129.6 dp inside the 180 dp orb. This
        // leaves a ring of the same color at 14% alpha that reads as a glow.
        Box(
            Modifier
                .fillMaxSize(0.72f)
                .clip(CircleShape)
                .background(color),
            contentAlignment = Alignment.Center,
        ) {
            // The dot fades in over 250 ms, the same duration as the color animation, when isOn
            // becomes true. When off, the text is empty and the circle shows only its color.
            Crossfade(targetState = isOn, animationSpec = tween(250), label = "orbIcon") { on ->
                Text(
                    text = if (on) "•" else "",
                    color = Color.White,
                    fontSize = 56.sp,
                    fontWeight = FontWeight.Bold,
                )
            }
        }
    }
}

/**
 * This preview shows the ON state with always-on enabled and lockdown off, so AlwaysOnCard shows
 * its short confirmation, the counters read 0 and 0, and no private DNS card appears.
 */
@Preview(showBackground = true)
@Composable
private fun HomeScreenOnPreview() {
    AppTheme {
        HomeScreen(
            status = ProtectionStatus.ON,
            checkedRequests = 0L,
            blockedRequests = 0L,
            systemSettings = SystemVpnSettings(alwaysOn = true, lockdown = false),
            privateDnsProvider = null,
            bedtimeActive = false,
            bedtimeEnd = "07:00",
            onTurnOn = {},
            onTurnOff = {},
            onOpenSettings = {},
            onOpenVpnSettings = {},
            onOpenNetworkSettings = {},
        )
    }
}

/**
 * This preview shows the OFF state: no counters and no always-on hint, the orb in the warning
 * color at reduced scale, and the turn-on button enabled.
 */
@Preview(showBackground = true)
@Composable
private fun HomeScreenOffPreview() {
    AppTheme {
        HomeScreen(
            status = ProtectionStatus.OFF,
            checkedRequests = 0L,
            blockedRequests = 0L,
            systemSettings = SystemVpnSettings(alwaysOn = false, lockdown = false),
            privateDnsProvider = null,
            bedtimeActive = false,
            bedtimeEnd = "07:00",
            onTurnOn = {},
            onTurnOff = {},
            onOpenSettings = {},
            onOpenVpnSettings = {},
            onOpenNetworkSettings = {},
        )
    }
}
