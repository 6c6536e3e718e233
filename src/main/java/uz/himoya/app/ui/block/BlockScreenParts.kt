/*
 * Composable pieces for the block screen, kept as stored lambdas so callers pass them straight
 * into slots. Text comes from string resources resolved at composition, so it follows the current
 * locale. One lambda renders the whole BlockScreen with fixed arguments for previewing.
 */
package uz.himoya.app.ui.block

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import uz.himoya.app.R
import uz.himoya.app.ui.theme.AppColors
import uz.himoya.app.vpn.BlockReason

@Suppress("unused")
object BlockScreenParts {

    /**
     * Has no receiver, unlike the button labels below, so it fits a plain () -> Unit slot such as
     * a text field placeholder.
     */
    internal val notePlaceholder: @Composable () -> Unit = {
        Text(
            text = stringResource(id = R.string.request_note_placeholder),
        )
    }

    // Block screen filled with a fixed reason and host.
    internal val blockScreenPreview: @Composable () -> Unit = {
        BlockScreen(
            BlockReason.ADULT_OR_HARMFUL,
            "example.com",
            "",
            true,
            {},
        )
    }

    internal val okLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = stringResource(id = R.string.block_action_ok),
        )
    }

    /**
     * The accent colour marks the request and send actions, while the OK label keeps the default
     * text colour.
     */
    internal val requestActionLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = stringResource(id = R.string.request_action),
            color = AppColors.Accent,
        )
    }

    internal val sendLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = stringResource(id = R.string.request_send),
            color = AppColors.Accent,
        )
    }
}
