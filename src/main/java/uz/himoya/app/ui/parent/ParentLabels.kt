/*
 * Holds reusable composable lambdas for the parent screens' buttons and text fields. The button
 * labels have a RowScope receiver, so they fit a button's content slot. The two placeholders are
 * plain composables for a text field's placeholder slot. Each lambda calls stringResource when
 * composed, so the text follows the current locale. Each is stored once as a val, so every screen
 * gets the same lambda instance.
 */
package uz.himoya.app.ui.parent

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

import uz.himoya.app.R
import uz.himoya.app.ui.theme.AppColors

/** Shared button labels and field placeholders used by the parent screens. */
object ParentLabels {
  internal val backButtonLabel: @Composable (RowScope.() -> Unit) = {
    Text(stringResource(R.string.action_back), color = AppColors.Accent)
  }

  internal val addChildButtonLabel: @Composable (RowScope.() -> Unit) = {
    Text(stringResource(R.string.parent_add_child))
  }

  /**
   * The explicit bodyMedium style overrides the text style the button supplies, so this label and
   * the switch-role label look smaller than the default-styled labels.
   */
  internal val signOutButtonLabel: @Composable (RowScope.() -> Unit) = {
    Text(
        stringResource(R.string.account_sign_out),
        color = AppColors.Danger,
        style = MaterialTheme.typography.bodyMedium,
    )
  }

  internal val switchRoleButtonLabel: @Composable (RowScope.() -> Unit) = {
    Text(
        stringResource(R.string.parent_switch_role),
        color = AppColors.TextMuted,
        style = MaterialTheme.typography.bodyMedium,
    )
  }

  internal val denyButtonLabel: @Composable (RowScope.() -> Unit) = {
    Text(stringResource(R.string.parent_deny), color = AppColors.Danger)
  }

  /**
   * This has no RowScope receiver, unlike the button labels, so it cannot be passed as button
   * content.
   */
  internal val childNamePlaceholder: @Composable (() -> Unit) = {
    Text(stringResource(R.string.parent_child_name_placeholder))
  }

  internal val childEmailPlaceholder: @Composable (() -> Unit) = {
    Text(stringResource(R.string.parent_child_email_placeholder))
  }

  internal val addButtonLabel: @Composable (RowScope.() -> Unit) = {
    Text(stringResource(R.string.action_add))
  }

  internal val doneButtonLabel: @Composable (RowScope.() -> Unit) = {
    Text(stringResource(R.string.action_done))
  }

  internal val rulesButtonLabel: @Composable (RowScope.() -> Unit) = {
    Text(stringResource(R.string.parent_rules))
  }
}
