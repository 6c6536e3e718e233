package uz.himoya.app.ui.role

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import uz.himoya.app.R
import uz.himoya.app.ui.theme.AppColors

/** The label for the child choice. */
@Composable
internal fun RowScope.RoleChildLabel() {
    // The RowScope receiver limits use to Row content, matching the Button content slot.
    Text(stringResource(R.string.role_child))
}

/** The label for the parent choice; rendered in the accent colour. */
@Composable
internal fun RowScope.RoleParentLabel() {
    // An explicit colour overrides the button's default content colour.
    Text(stringResource(R.string.role_parent), color = AppColors.Accent)
}
