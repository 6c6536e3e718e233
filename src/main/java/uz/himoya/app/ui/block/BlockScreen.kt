/*
 * Shows a full-screen notice when something is blocked. It picks the title, subtitle and hint from
 * the BlockReason, shows a pulsing lock badge, and has an OK button that calls onClose. For a
 * non-bedtime block with a non-empty domain and canRequest true, it embeds UnlockRequestPanel.
 * That panel is a small step machine tied to the domain: IDLE or FAILED, then WRITING, SENDING,
 * WAITING, and finally APPROVED or DENIED. Sending and polling both run ChildRequests calls on
 * Dispatchers.IO, and both pass the reply to showResult, which stores the request id, hands an
 * approval's end time to TempAllow and picks the next step.
 */
package uz.himoya.app.ui.block

import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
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
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.io.IOException
import uz.himoya.app.R
import uz.himoya.app.policy.TimeText
import uz.himoya.app.sync.ChildRequests
import uz.himoya.app.sync.TempAllow
import uz.himoya.app.sync.UnlockRequest
import uz.himoya.app.ui.theme.AppColors
import uz.himoya.app.ui.theme.AppTheme
import uz.himoya.app.vpn.BlockReason
import uz.himoya.app.vpn.TimeMath

@Composable
fun BlockScreen(
    reason: BlockReason,
    domain: String,
    detail: String,
    canRequest: Boolean,
    onClose: () -> Unit,
) {
    // bedtime hides the domain chip and the request panel and swaps the hint, so the three checks
    // below depend on it.
    val bedtime = reason == BlockReason.BEDTIME

    // Only BEDTIME and APP get their own titles; every other reason, GAMBLING and FAMILY_LIST
    // included, falls to the general block title.
    val title =
        stringResource(
            when (reason) {
                BlockReason.BEDTIME -> R.string.bedtime_title
                BlockReason.APP -> R.string.block_app_title
                else -> R.string.block_title
            },
        )
    val subtitle =
        when (reason) {
            // detail is read only here, as the format argument of the bedtime string; for other
            // reasons it is ignored.
            BlockReason.BEDTIME -> stringResource(R.string.bedtime_opens_at, detail)
            BlockReason.APP -> stringResource(R.string.block_reason_app)
            BlockReason.GAMBLING -> stringResource(R.string.block_reason_gambling)
            BlockReason.FAMILY_LIST -> stringResource(R.string.block_reason_family)
            else -> stringResource(R.string.block_reason)
        }
    val hint = stringResource(if (bedtime) R.string.bedtime_hint else R.string.block_hint)

    // Zamok doirasining sekin "nafas olishi".
    val transition = rememberInfiniteTransition(label = "breathing")
    // The scale runs from 0.96 to 1.04 and back, each half taking 2200 ms, so one full pulse lasts
    // 4.4 s. Scaling is a drawing transform, so the badge grows and shrinks without shifting the
    // texts below.
    val scale by transition.animateFloat(
        initialValue = 0.96f,
        targetValue = 1.04f,
        animationSpec =
            infiniteRepeatable(
                animation = tween(2200, easing = FastOutSlowInEasing),
                repeatMode = RepeatMode.Reverse,
            ),
        label = "breathingScale",
    )

    Surface(modifier = Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
        Column(
            modifier =
                Modifier
                    .fillMaxSize()
                    .safeDrawingPadding()
                    .padding(horizontal = 20.dp, vertical = 24.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // This spacer and the one before the bottom area both have weight 1, so they split the
            // free height equally and keep the badge and texts centred between the top inset and
            // the bottom controls.
            Spacer(Modifier.weight(1f))

            Box(
                modifier = Modifier.size(168.dp).scale(scale).clip(CircleShape)
                    .background(AppColors.Accent.copy(alpha = 0.12f)),
                contentAlignment = Alignment.Center,
            ) {
                // The inner disc fills 72% of the 168 dp halo, about 121 dp, drawn in solid accent
                // over the 12% alpha ring.
                Box(
                    modifier = Modifier.fillMaxSize(0.72f).clip(CircleShape).background(AppColors.Accent),
                    contentAlignment = Alignment.Center,
                ) {
                    LockIcon(modifier = Modifier.size(60.dp))
                }
            }

            Spacer(Modifier.height(28.dp))

            Text(
                text = title,
                style = MaterialTheme.typography.headlineLarge,
                textAlign = TextAlign.Center,
            )
            Spacer(Modifier.height(10.dp))
            Text(
                text = subtitle,
                style = MaterialTheme.typography.bodyLarge,
                color = AppColors.TextMuted,
                textAlign = TextAlign.Center,
            )
            // An empty domain skips the chip together with its spacer, so no blank box is drawn.
            if (!bedtime && domain.isNotEmpty()) {
                Spacer(Modifier.height(20.dp))
                Text(
                    text = domain,
                    style =
                        MaterialTheme.typography.bodyLarge.copy(
                            fontFamily = FontFamily.Monospace,
                        ),
                    color = AppColors.Text,
                    textAlign = TextAlign.Center,
                    modifier =
                        Modifier.clip(RoundedCornerShape(12.dp))
                            .background(AppColors.Surface)
                            .border(1.dp, AppColors.Border, RoundedCornerShape(12.dp))
                            .padding(horizontal = 16.dp, vertical = 10.dp),
                )
            }

            Spacer(Modifier.weight(1f))

            // This is the chip's condition plus canRequest, because without a domain the panel
            // would have nothing to send. In every other case the hint text takes this place.
            if (canRequest && !bedtime && domain.isNotEmpty()) {
                UnlockRequestPanel(domain)
            } else {
                Text(
                    text = hint,
                    style = MaterialTheme.typography.bodyMedium,
                    color = AppColors.TextMuted,
                    textAlign = TextAlign.Center,
                )
            }

            Spacer(Modifier.height(16.dp))
            // The OK button is always shown and only calls onClose; it does not touch the panel's
            // request state.
            Button(
                onClick = onClose,
                modifier = Modifier.fillMaxWidth().height(64.dp),
                shape = RoundedCornerShape(14.dp),
                content = BlockScreenParts.okLabel,
            )
        }
    }
}

@Composable
private fun UnlockRequestPanel(domain: String) {
    // This scope belongs to the composition, so a send launched from it is cancelled if the panel
    // leaves the screen.
    val scope = rememberCoroutineScope()
    // All four states are remembered with domain as the key, so a new domain resets them to IDLE,
    // an empty note, a null id and 0.
    var step by remember(domain) { mutableStateOf(RequestStep.IDLE) }
    var note by remember(domain) { mutableStateOf("") }
    var requestId by remember(domain) { mutableStateOf<String?>(null) }
    // until holds the approval end time later passed to TimeMath.minuteOfDay; it stays 0 until an
    // APPROVED reply arrives.
    var until by remember(domain) { mutableLongStateOf(0L) }

    // So'rov navbatda bo'lsa, ekran ochiq paytida holatni kuzatamiz.
    LaunchedEffect(step, requestId) {
        // The effect restarts whenever step or requestId changes, so polling runs only once a
        // reply has put the panel in WAITING with an id; in every other state the check below
        // exits at once.
        val id = requestId
        if (step != RequestStep.WAITING || id == null) return@LaunchedEffect
        while (true) {
            // The delay comes before the check, so the first poll happens 4 s after entering
            // WAITING, and later polls follow every 4 s plus the request time.
            delay(4_000)
            try {
                val updated = withContext(Dispatchers.IO) { ChildRequests.check(id) }
                // A PENDING reply keeps the loop going. Any other status goes through showResult,
                // which changes the step and ends this run.
                if (updated.status != UnlockRequest.PENDING) {
                    showResult(domain, updated, { requestId = it }, { until = it }, { step = it })
                    return@LaunchedEffect
                }
            } catch (_: IOException) {
                // navbatdagi urinishgacha kutamiz
            } catch (_: RuntimeException) {
                // Like the send path: a bad reply or address fails this check, not the screen.
            }
        }
    }

    Column(modifier = Modifier.fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally) {
        when (step) {
            // IDLE and FAILED share the request button, and FAILED only adds the server error
            // line. Tapping goes back to WRITING with the earlier note kept, since note is never
            // cleared.
            RequestStep.IDLE, RequestStep.FAILED -> {
                if (step == RequestStep.FAILED) {
                    Text(
                        text = stringResource(R.string.error_server),
                        style = MaterialTheme.typography.bodyMedium,
                        color = AppColors.Danger,
                        textAlign = TextAlign.Center,
                    )
                    Spacer(Modifier.height(8.dp))
                }
                OutlinedButton(
                    onClick = { step = RequestStep.WRITING },
                    modifier = Modifier.fillMaxWidth().height(64.dp),
                    shape = RoundedCornerShape(14.dp),
                    content = BlockScreenParts.requestActionLabel,
                )
            }
            RequestStep.WRITING, RequestStep.SENDING -> {
                // Input is cut to 120 characters, so pasting 200 keeps the first 120. During
                // SENDING the field and the send button are disabled, so the note stays fixed and
                // a second send cannot start while one is running.
                OutlinedTextField(
                    value = note,
                    onValueChange = { note = it.take(120) },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = step == RequestStep.WRITING,
                    placeholder = BlockScreenParts.notePlaceholder,
                    maxLines = 3,
                )
                Spacer(Modifier.height(10.dp))
                OutlinedButton(
                    onClick = {
                        step = RequestStep.SENDING
                        scope.launch {
                            // showResult decides the step. A reply already APPROVED or DENIED
                            // shows at once, while a pending one moves to WAITING and starts the
                            // polling effect above.
                            try {
                                val created =
                                    withContext(Dispatchers.IO) {
                                        // The note is trimmed at send time, so surrounding spaces
                                        // never reach the request.
                                        ChildRequests.send(domain, note.trim())
                                    }
                                showResult(
                                    domain,
                                    created,
                                    { requestId = it },
                                    { until = it },
                                    { step = it },
                                )
                            } catch (_: IOException) {
                                // A network error and any runtime error in send both end in
                                // FAILED, so the user sees the same server error line for either.
                                step = RequestStep.FAILED
                            } catch (_: RuntimeException) {
                                step = RequestStep.FAILED
                            }
                        }
                    },
                    modifier = Modifier.fillMaxWidth().height(64.dp),
                    enabled = step == RequestStep.WRITING,
                    shape = RoundedCornerShape(14.dp),
                    content = BlockScreenParts.sendLabel,
                )
            }
            RequestStep.WAITING -> Text(
                text = stringResource(R.string.request_waiting),
                style = MaterialTheme.typography.bodyLarge,
                color = AppColors.Accent,
                textAlign = TextAlign.Center,
            )
            // until is reduced to a minute of the day before TimeText formats it, so only the time
            // of day is shown, not the date.
            RequestStep.APPROVED -> Text(
                text = stringResource(R.string.request_approved, TimeText.format(TimeMath.minuteOfDay(until))),
                style = MaterialTheme.typography.bodyLarge,
                color = AppColors.Safe,
                textAlign = TextAlign.Center,
            )
            RequestStep.DENIED -> Text(
                text = stringResource(R.string.request_denied),
                style = MaterialTheme.typography.bodyLarge,
                color = AppColors.TextMuted,
                textAlign = TextAlign.Center,
            )
        }
    }
}

/**
 * The send path and the poll path both use showResult. Callers pass setter lambdas, so the
 * function itself holds no Compose state.
 */
private fun showResult(
    domain: String,
    result: UnlockRequest,
    setId: (String) -> Unit,
    setUntil: (Long) -> Unit,
    setStep: (RequestStep) -> Unit,
) {
    // The id is stored for every status, which gives the poll loop an id to check when send
    // returns a still-pending request.
    setId(result.id)
    when (result.status) {
        UnlockRequest.APPROVED -> {
            setUntil(result.until)
            // The domain and end time go to TempAllow before the step turns APPROVED.
            TempAllow.put(domain, result.until)
            setStep(RequestStep.APPROVED)
        }
        // Any status other than APPROVED or DENIED, PENDING included, maps to WAITING.
        UnlockRequest.DENIED -> setStep(RequestStep.DENIED)
        else -> setStep(RequestStep.WAITING)
    }
}

/** Zamok belgisi. */
@Composable
private fun LockIcon(modifier: Modifier = Modifier) {
    // Every coordinate is a fraction of the canvas, so the padlock scales to any size. On a square
    // canvas the shackle arc ends at 0.38 h and the body starts at 0.42 h. The round caps reach
    // about 0.055 w past the arc ends, enough to close that gap.
    Canvas(modifier = modifier) {
        val w = size.width
        val h = size.height
        drawArc(
            color = Color.White,
            startAngle = 180f,
            sweepAngle = 180f,
            useCenter = false,
            topLeft = Offset(w * 0.27f, h * 0.08f),
            size = Size(w * 0.46f, h * 0.60f),
            style = Stroke(width = w * 0.11f, cap = StrokeCap.Round),
        )
        drawRoundRect(
            color = Color.White,
            topLeft = Offset(w * 0.14f, h * 0.42f),
            size = Size(w * 0.72f, h * 0.50f),
            cornerRadius = CornerRadius(w * 0.10f),
        )
    }
}

/**
 * The preview shows a static version of the screen: no pulse, a solid accent disc instead of the
 * halo, the general block strings, and no request panel.
 */
@Preview(showBackground = true, showSystemUi = true, device = "spec:width=411dp,height=891dp")
@Composable
private fun BlockScreenPreview() {
    AppTheme {
        Surface(modifier = Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
            Column(
                modifier = Modifier.fillMaxSize().safeDrawingPadding().padding(20.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Spacer(Modifier.weight(1f))
                Box(modifier = Modifier.size(168.dp).clip(CircleShape).background(AppColors.Accent), contentAlignment = Alignment.Center) {
                    LockIcon(modifier = Modifier.size(60.dp))
                }
                Spacer(Modifier.height(28.dp))
                Text(stringResource(R.string.block_title), style = MaterialTheme.typography.headlineLarge, textAlign = TextAlign.Center)
                Spacer(Modifier.height(10.dp))
                Text(stringResource(R.string.block_reason), color = AppColors.TextMuted, textAlign = TextAlign.Center)
                Spacer(Modifier.weight(1f))
                Text(stringResource(R.string.block_hint), color = AppColors.TextMuted, textAlign = TextAlign.Center)
                Spacer(Modifier.height(16.dp))
                Button(onClick = {}, modifier = Modifier.fillMaxWidth().height(64.dp), shape = RoundedCornerShape(14.dp), content = BlockScreenParts.okLabel)
            }
        }
    }
}
