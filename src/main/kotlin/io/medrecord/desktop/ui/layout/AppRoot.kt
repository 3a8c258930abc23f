package io.medrecord.desktop.ui.layout

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput

import io.medrecord.desktop.handler.DownloadManager
import io.medrecord.desktop.model.Screen
import io.medrecord.desktop.state.AppState
import io.medrecord.desktop.state.AuthManager
import io.medrecord.desktop.state.markRestartRequired
import io.medrecord.desktop.ui.components.CircularLoader
import io.medrecord.desktop.ui.components.RestartReminder
import io.medrecord.desktop.ui.components.navbar.NavBar
import io.medrecord.desktop.ui.components.snackBar.SnackBarSection

import org.koin.compose.koinInject

/**
 * Window shell around the screens: the navbar above the content once signed in, and on top of
 * everything the snackbars, the restart reminder and the global loading overlay.
 */
@Composable
fun AppRoot(
    appState: AppState,
    content: @Composable () -> Unit
) {
    // Resolved from the Koin container and only handed down to the navbar.
    val authManager = koinInject<AuthManager>()

    // Box draws its children in order, so everything after the Column lies over the screens.
    Box(modifier = Modifier.fillMaxSize()) {
        Column(modifier = Modifier.fillMaxSize()) {
            // The navbar holds the profile menu (logout, update check), so it shows only after
            // login.
            if (appState.currentScreen is Screen.Home) {
                NavBar(
                    isAudioCaptureEnabled = appState.audioCaptureState.isAudioCaptureEnabled,
                    authManager = authManager,
                    onCheckedChange = { appState.setAudioCaptureEnabled(it) },
                    showUpdateAvailableInfo = { appState.showUpdateAvailableInfo(it) },
                    markRestartRequired = { appState.markRestartRequired() },
                    setVersionUpdateInfo = { appState.setVersionUpdateInfo(it) },
                    setRestartReminderDismissed = { appState.setRestartReminderDismissed(it) },
                    showError = { appState.showError(it) },
                    showDismissableInfo = { appState.showDismissableInfo(it) }
                )
            }
            // weight(1f) gives the content whatever height the navbar leaves. On other screens
            // that is the full height.
            Box(modifier = Modifier.fillMaxWidth().weight(1f)) {
                content()
            }
        }

        // Each snackbar aligns itself within this box, over the content.
        SnackBarSection(appState)

        // The installer file follows the version of the last downloaded update.
        RestartReminder(appState, DownloadManager.getInstallerFile(appState.versionUpdateInfo?.version))

        // Drawn last so it covers everything; the empty pointer handler keeps clicks from reaching
        // the screen below while loading.
        if (appState.isGlobalLoading) {
            // The overlay is 30% black, so the screen stays dimly visible behind the loader.
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .background(Color.Black.copy(alpha = 0.3f))
                    .pointerInput(Unit) {},
                contentAlignment = Alignment.Center
            ) {
                CircularLoader()
            }
        }
    }
}
