package io.medrecord.desktop.ui.components.navbar

import androidx.compose.runtime.MutableState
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
    profileExpanded: MutableState<Boolean>
) {
    // The dropdown collapses only after this call returns, and results are reported only through
    // the passed callbacks.
    AppUpdateHandler.checkForUpdate(
        coroutineScope,
        showUpdateAvailableInfo,
        markRestartRequired,
        setVersionUpdateInfo,
        setRestartReminderDismissed,
        showError,
        showDismissableInfo
    )
    profileExpanded.value = false
}
