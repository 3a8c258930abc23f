/*
 * Renders a "Profile" button in the navbar that opens a dropdown menu for account actions, logout
 * and update checks. One remembered flag, profileExpanded, controls whether the menu is shown: the
 * button sets it, and dismissal, Logout or the update flow clear it. Logout and the update check
 * run as coroutines in a scope tied to this composable. Update results are reported through the
 * callbacks the caller passes in, which are forwarded unchanged to checkForUpdateAndCollapse.
 */
package io.medrecord.desktop.ui.components.navbar

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.Divider
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import io.medrecord.desktop.model.dto.VersionInfoResponsePayload
import io.medrecord.desktop.state.AuthManager
import kotlinx.coroutines.launch

/**
 * The six callbacks are used only by the update check; the composable calls none of them itself,
 * so the caller decides how update info, restart reminders, errors and notices are shown.
 */
@Composable
fun ProfileDropdown(
    authManager: AuthManager,
    showUpdateAvailableInfo: (VersionInfoResponsePayload) -> Unit,
    markRestartRequired: () -> Unit,
    setVersionUpdateInfo: (VersionInfoResponsePayload) -> Unit,
    setRestartReminderDismissed: (Boolean) -> Unit,
    showError: (String) -> Unit,
    showDismissableInfo: (String) -> Unit
) {
    // The menu starts closed, and remember keeps the flag across recompositions so the menu does
    // not snap shut when the parent redraws.
    var profileExpanded by remember { mutableStateOf(false) }
    // Coroutines launched here are cancelled when ProfileDropdown leaves composition, which
    // includes a logout or update check that is still running.
    val scope = rememberCoroutineScope()

    // The Box makes the button the anchor that the DropdownMenu positions itself against.
    Box(
        contentAlignment = Alignment.TopStart
    ) {
        // A click only opens the menu; a second click while it is open does not close it.
        TextButton(
            onClick = { profileExpanded = true }
        ) {
            Row(
                modifier = Modifier.padding(horizontal = 8.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text("Profile")
            }
        }

        // Clicking outside the menu or pressing back requests dismissal, which clears the flag.
        DropdownMenu(
            expanded = profileExpanded,
            onDismissRequest = { profileExpanded = false }
        ) {
            DropdownMenuItem(
                text = { Text("My Account") },
                onClick = { }
            )
            DropdownMenuItem(
                text = { Text("Settings") },
                onClick = { }
            )
            Divider(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 4.dp)
                    .padding(vertical = 10.dp),
                color = MaterialTheme.colorScheme.onSecondary,
                thickness = 1.dp
            )
            // The flag is cleared before the coroutine starts, so the menu closes whatever the
            // outcome of the logout.
            DropdownMenuItem(
                text = { Text("Logout") },
                onClick = {
                    profileExpanded = false
                    scope.launch {
                        // Logout runs in this scope, not on the held UI thread, so the menu closed
                        // by the line above is redrawn at once.
                        logoutFromProfileDropdown(authManager)
                    }
                }
            )
            Divider(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 4.dp)
                    .padding(vertical = 10.dp),
                color = MaterialTheme.colorScheme.onSecondary,
                thickness = 1.dp
            )
            DropdownMenuItem(
                text = { Text("Check for updates") },
                onClick = {
                    scope.launch {
                        // The menu stays open until checkForUpdateAndCollapse calls onDismiss,
                        // which leaves closing it to the update flow.
                        checkForUpdateAndCollapse(
                            coroutineScope = scope,
                            showUpdateAvailableInfo = showUpdateAvailableInfo,
                            markRestartRequired = markRestartRequired,
                            setVersionUpdateInfo = setVersionUpdateInfo,
                            setRestartReminderDismissed = setRestartReminderDismissed,
                            showError = showError,
                            showDismissableInfo = showDismissableInfo,
                            onDismiss = { profileExpanded = false }
                        )
                    }
                }
            )
        }
    }
}
