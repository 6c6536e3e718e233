/*
 * Reusable composable text labels for the auth screens. Each is a RowScope lambda, so it fits the
 * content slot of a Material button, and it reads its string resource when composed.
 */
package uz.himoya.app.ui.auth

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import uz.himoya.app.R
import uz.himoya.app.ui.theme.AppColors

@Suppress("unused")
object AuthLabels {

    internal val retryLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = stringResource(id = R.string.link_retry),
        )
    }

    /**
     * The muted text colour sets the back action apart from the retry label, which keeps the
     * default colour.
     */
    internal val backLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = stringResource(id = R.string.child_register_back),
            color = AppColors.TextMuted,
        )
    }
}
