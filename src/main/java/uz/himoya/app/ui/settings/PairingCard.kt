package uz.himoya.app.ui.settings

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import uz.himoya.app.R
import uz.himoya.app.ui.theme.AppColors

/**
 * Top-level, so every composition reuses one lambda instance; the RowScope receiver fits a
 * Material3 button's content slot.
 */
private val disconnectTextButtonLambda: @Composable RowScope.() -> Unit = {
    Text(
        stringResource(R.string.pair_disconnect),
        color = AppColors.Danger,
    )
}

/**
 * No receiver here, which matches a text field's placeholder slot.
 */
private val pairCodePlaceholderLambda: @Composable () -> Unit = {
    Text(stringResource(R.string.pair_code_placeholder))
}

private val pairActionButtonLambda: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.pair_action))
}

private val saveTextButtonLambda: @Composable RowScope.() -> Unit = {
    Text(
        stringResource(R.string.action_save),
        color = AppColors.Accent,
    )
}
