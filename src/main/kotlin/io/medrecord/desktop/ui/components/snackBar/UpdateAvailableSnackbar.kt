/*
 * Shows a snackbar offering the new version while the app state holds update info. Approving it
 * downloads the installer in a coroutine, with the state's loading indicator shown and hidden
 * around the download. A successful download marks the app as needing a restart, and a failed one
 * shows a localized error.
 */
package io.medrecord.desktop.ui.components.snackBar

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import io.medrecord.desktop.handler.DownloadManager
import io.medrecord.desktop.i18n.label
import io.medrecord.desktop.service.AppVersionService
import io.medrecord.desktop.state.AppState
import io.medrecord.desktop.state.markRestartRequired
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@Composable
fun BoxScope.UpdateAvailableSnackbar(appState: AppState) {
    val updateInfo = appState.updateAvailableInfo
    val errorDownloadLabel = label("error.download.update")
    // The installer file is recomputed only when versionUpdateInfo's version changes, not when
    // updateAvailableInfo changes.
    val installerFile = remember(appState.versionUpdateInfo?.version) { 
        DownloadManager.getInstallerFile(appState.versionUpdateInfo?.version) 
    }
    
    if (updateInfo == null) return

    val mainScope = rememberCoroutineScope()
    ApprovableSnackbar(
        message = "${label("label.new.version")} ${updateInfo.version}",
        approveLabel = label("common.download"),
        onCancelClick = remember(appState) { { appState.clearUpdateAvailableInfo() } },
        onApproveClick = remember(mainScope, updateInfo, installerFile, appState, errorDownloadLabel) {
            {
                mainScope.launch {
                    if (AppVersionService.downloadInstallerAsync(
                            updateInfo.downloadUrl,
                            installerFile,
                            appState::showLoading,
                            appState::hideLoading,
                        )
                    )
                        appState.markRestartRequired()
                    else withContext(Dispatchers.Main) {
                        appState.showError(errorDownloadLabel)
                    }
                }
            }
        },
    )
}
