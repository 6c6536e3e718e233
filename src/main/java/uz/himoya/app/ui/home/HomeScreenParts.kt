/*
 * Holds the home screen's composable lambdas as single stored instances. Each val holds its
 * lambda once and hands that same object to every caller. The lambdas are a 72dp status glyph
 * drawn on a Canvas, three RowScope text labels, and two full HomeScreen renders with fixed
 * sample arguments.
 */
package uz.himoya.app.ui.home

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import uz.himoya.app.R
import uz.himoya.app.ui.theme.AppColors
import uz.himoya.app.vpn.ProtectionStatus
import uz.himoya.app.vpn.SystemVpnSettings

/**
 * HomeScreen uchun keshlangan composable lambdalar.
 */
internal object HomeScreenParts {

    // Holat belgisi: true bo'lsa "belgi" (check), aks holda undov belgisi chiziladi.
    internal val statusGlyph: @Composable (Boolean) -> Unit = { isOn ->
        Canvas(
            modifier = Modifier.size(72.dp)
        ) {
            // All coordinates below are fractions of the Canvas size, so the glyph scales with the
            // 72dp box.
            val w    = this.size.width
            val h    = this.size.height
            // The stroke width is 14% of the width. The dot radius is also derived from it.
            val sw   = w * 0.14f
            if (isOn) {
                // The check starts at (10%, 55%), dips to (40%, 82%), then rises to (92%, 22%). Y
                // grows downward, so the last point is near the top right.
                val path = Path().apply {
                    moveTo(w * 0.10f, h * 0.55f)
                    lineTo(w * 0.40f, h * 0.82f)
                    lineTo(w * 0.92f, h * 0.22f)
                }
                // Round cap and join soften both ends and the bottom corner of the check.
                drawPath(path, color = Color.White, style = Stroke(width = sw, cap = StrokeCap.Round, join = StrokeJoin.Round))
            } else {
                // The exclamation stem runs down the horizontal centre from 12% to 60% of the
                // height.
                drawLine(
                    color = Color.White,
                    start = Offset(w / 2f, h * 0.12f),
                    end   = Offset(w / 2f, h * 0.60f),
                    strokeWidth = sw,
                    cap   = StrokeCap.Round
                )
                // With a square box, the stem's round cap reaches 0.60h + 0.07w = 0.67h. The dot's
                // top is at 0.86h − 0.084w = 0.776h, which leaves a visible gap of about 0.1h.
                drawCircle(color = Color.White, radius = sw * 0.60f, center = Offset(w / 2f, h * 0.86f))
            }
        }
    }
    /**
     * Unlike the other two labels, this one keeps the default text colour.
     */
    internal val turnOnLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = stringResource(R.string.action_turn_on),
            )
    }

    internal val turnOffLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = stringResource(R.string.action_turn_off),
                color = AppColors.Text,
            )
    }

    internal val settingsLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = stringResource(R.string.settings_title),
                color = AppColors.Accent,
            )
    }

    /**
     * Protection is ON, the counts are 128 and 4, and the host is null. The five callbacks are
     * no-op lambdas kept by remember, so their identity holds across recompositions.
     */
    internal val protectionOnPreview: @Composable () -> Unit = {
        HomeScreen(
            ProtectionStatus.ON, 128L, 4L,
            SystemVpnSettings(false), null, false, "07:00",
            remember {
                {}
            }, remember {
                {}
            }, remember {
                {}
            }, remember {
                {}
            }, remember {
                {}
            })
    }

    /**
     * Protection is OFF, the counts are zero, the settings are defaults, and a non-null host
     * string is passed.
     */
    internal val protectionOffPreview: @Composable () -> Unit = {
        HomeScreen(
            ProtectionStatus.OFF, 0L, 0L,
            SystemVpnSettings(), "dns.example.com", false, "07:00",
            remember {
                {}
            }, remember {
                {}
            }, remember {
                {}
            }, remember {
                {}
            }, remember {
                {}
            })
    }
}
