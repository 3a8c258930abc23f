/*
 * Shows a restart prompt only while a restart is pending and the reminder has not been put off.
 * Confirming clears the pending flag, then passes the installer file to launchInstaller together
 * with a callback that exits the app. Both ways of dismissing mark the reminder as dismissed.
 */
package io.medrecord.desktop.ui.components

import androidx.compose.runtime.Composable
import io.medrecord.desktop.handler.exitApplication
import io.medrecord.desktop.helper.launchInstallerSilently
import io.medrecord.desktop.i18n.label
import io.medrecord.desktop.state.AppState
import io.medrecord.desktop.state.clearRestartRequired
import io.medrecord.desktop.state.dismissRestartReminder
import java.io.File

/**
 * launchInstaller defaults to launchInstallerSilently, and callers may pass any function with the
 * same shape instead.
 */
@Composable
fun RestartReminder(
    appState: AppState,
    installerFile: File,
    launchInstaller: (File, AppState, () -> Unit) -> Unit = ::launchInstallerSilently,
) {
    if (appState.isRestartRequired && !appState.restartReminderDismissed) {
        val title = label("title.restart.required")
        val message = label("title.restart.required.description")
        AlertBox(
            title = title,
            description = message,
            onDismiss = { appState.dismissRestartReminder() },
            confirmButtonText = label("label.restart.now"),
            onConfirm = {
                appState.clearRestartRequired()
                launchInstaller(installerFile, appState) {
                    // The app exits only if and when launchInstaller invokes this callback.
                    exitApplication()
                }
            },
            dismissButtonText = label("label.remind.me.later"),
            onDismissButtonClick = { appState.dismissRestartReminder() }
        )
    }
}
