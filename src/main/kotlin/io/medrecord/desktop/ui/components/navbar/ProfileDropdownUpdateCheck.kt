/*
 * Starts an update check through AppUpdateHandler, passing every callback through unchanged, and
 * then calls onDismiss.
 */
package io.medrecord.desktop.ui.components.navbar

import io.medrecord.desktop.handler.AppUpdateHandler
import io.medrecord.desktop.model.dto.VersionInfoResponsePayload
import kotlinx.coroutines.CoroutineScope

fun checkForUpdateAndCollapse(
    coroutineScope: CoroutineScope,
    showUpdateAvailableInfo: (VersionInfoResponsePayload) -> Unit,
    markRestartRequired: () -> Unit,
    setVersionUpdateInfo: (VersionInfoResponsePayload) -> Unit,
    setRestartReminderDismissed: (Boolean) -> Unit,
    showError: (String) -> Unit,
    showDismissableInfo: (String) -> Unit,
    onDismiss: () -> Unit
) {
    AppUpdateHandler.checkForUpdate(
        coroutineScope,
        showUpdateAvailableInfo,
        markRestartRequired,
        setVersionUpdateInfo,
        setRestartReminderDismissed,
        showError,
        showDismissableInfo
    )
    // Called as soon as checkForUpdate returns. That call does not suspend, so work it starts in
    // coroutineScope may still report through the callbacks after this dismissal.
    onDismiss()
}
