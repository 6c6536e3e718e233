/*
 * Shows a full-screen choice between the child and parent roles and reports the pick through a
 * callback. A centred column on the theme background uses two equal-weight spacers to float the
 * title and subtitle in the space above two full-width buttons at the bottom. Each tap calls
 * onChoose with Role.CHILD or Role.PARENT, and the screen keeps no state of its own.
 */
package uz.himoya.app.ui.role

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import uz.himoya.app.R
import uz.himoya.app.sync.Role
import uz.himoya.app.ui.theme.AppColors

@Composable
fun RoleScreen(onChoose: (Role) -> Unit) {
    Surface(modifier = Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
        // safeDrawingPadding comes before the fixed padding, so the 20 dp and 24 dp margins are
        // added inside the system-bar and cutout insets rather than overlapping them.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .safeDrawingPadding()
                .padding(horizontal = 20.dp, vertical = 24.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // This spacer and the one below the subtitle split the leftover height equally,
            // centring the title block above the buttons.
            Spacer(Modifier.weight(1f))
            Text(
                stringResource(R.string.role_title),
                style = MaterialTheme.typography.headlineLarge,
                textAlign = TextAlign.Center,
            )
            Spacer(Modifier.height(10.dp))
            Text(
                stringResource(R.string.role_subtitle),
                style = MaterialTheme.typography.bodyLarge,
                color = AppColors.TextMuted,
                textAlign = TextAlign.Center,
            )
            Spacer(Modifier.weight(1f))

            // The child and parent buttons share the 68 dp height and 14 dp corners so they line
            // up as a pair.
            Button(
                onClick = { onChoose(Role.CHILD) },
                modifier = Modifier.fillMaxWidth().height(68.dp),
                shape = RoundedCornerShape(14.dp),
            ) { RoleChildLabel() }

            Spacer(Modifier.height(14.dp))

            // The outlined style sets this button apart from the filled child button.
            OutlinedButton(
                onClick = { onChoose(Role.PARENT) },
                modifier = Modifier.fillMaxWidth().height(68.dp),
                shape = RoundedCornerShape(14.dp),
            ) { RoleParentLabel() }
        }
    }
}
