package uz.himoya.app.ui.pin

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import uz.himoya.app.R

/** The label of the PIN screen's continue button. */
@Composable
internal fun RowScope.ContinueLabel() {
    // The RowScope receiver restricts calls to Row content, such as a Button's content slot.
    Text(stringResource(R.string.action_continue))
}
