package uz.himoya.app.ui.settings

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import uz.himoya.app.R
import uz.himoya.app.ui.theme.AppColors

/**
 * One shared top-level lambda; stringResource resolves during composition, so the label follows
 * the current locale.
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

/**
 * Unlike the RowScope button contents, this takes no receiver, fitting a placeholder slot.
 */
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
