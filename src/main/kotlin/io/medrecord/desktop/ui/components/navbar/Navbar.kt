/*
 * Draws the app's top bar, with the app icon on the left and, on the right, a labelled
 * audio-capture switch followed by the profile dropdown. The composable keeps no state: the switch
 * shows the caller's isAudioCaptureEnabled and reports each toggle through onCheckedChange, so the
 * caller must update that value for the switch to move. The auth manager and the other six
 * callbacks pass unchanged to ProfileDropdown.
 */
package io.medrecord.desktop.ui.components.navbar

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import beltara.composeapp.generated.resources.Res
import beltara.composeapp.generated.resources.app_icon
import io.medrecord.desktop.i18n.label
import io.medrecord.desktop.model.dto.VersionInfoResponsePayload
import io.medrecord.desktop.state.AuthManager
import io.medrecord.desktop.ui.theme.navbarBackground
import org.jetbrains.compose.resources.painterResource

@Composable
fun NavBar(
    isAudioCaptureEnabled: Boolean,
    authManager: AuthManager,
    onCheckedChange: (Boolean) -> Unit,
    showUpdateAvailableInfo: (VersionInfoResponsePayload) -> Unit,
    markRestartRequired: () -> Unit,
    setVersionUpdateInfo: (VersionInfoResponsePayload) -> Unit,
    setRestartReminderDismissed: (Boolean) -> Unit,
    showError: (String) -> Unit,
    showDismissableInfo: (String) -> Unit
) {
    // SpaceBetween puts the icon at the start and the inner row at the end, with all the spare
    // width between them.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(MaterialTheme.colorScheme.navbarBackground)
            .padding(horizontal = 16.dp, vertical = 12.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Only the height is fixed at 40dp, and the start padding insets the icon from the bar's
        // own 16dp padding.
        Image(
            painter = painterResource(Res.drawable.app_icon),
            contentDescription = "HealthTalk Logo",
            modifier = Modifier.height(40.dp).padding(start = 5.dp)
        )
        Row(
            modifier = Modifier,
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The text comes from label with this key, not from a literal string.
            Text(
                text = label("navbar.switch.label"),
                fontSize = 15.sp,
                fontWeight = FontWeight(400),
                color = MaterialTheme.colorScheme.onBackground
            )

            Spacer(modifier = Modifier.width(15.dp))

            // The thumb uses tertiary in both states, so only the track colour tells on from off:
            // primary when checked, secondary when unchecked.
            Switch(
                checked = isAudioCaptureEnabled,
                onCheckedChange = { onCheckedChange(it) },
                colors = SwitchDefaults.colors(
                    checkedThumbColor = MaterialTheme.colorScheme.tertiary,
                    checkedTrackColor = MaterialTheme.colorScheme.primary,
                    uncheckedThumbColor = MaterialTheme.colorScheme.tertiary,
                    uncheckedTrackColor = MaterialTheme.colorScheme.secondary
                )
            )

            // Together with the next spacer, this leaves 70dp between the switch and the dropdown.
            Spacer(modifier = Modifier.width(35.dp))

            Spacer(modifier = Modifier.width(35.dp))

            // The arguments are positional, so their order must match ProfileDropdown's parameter
            // order.
            ProfileDropdown(
                authManager, showUpdateAvailableInfo, markRestartRequired,
                setVersionUpdateInfo, setRestartReminderDismissed, showError, showDismissableInfo,
            )
        }
    }
}
