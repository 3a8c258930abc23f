package io.medrecord.desktop.handler

import io.medrecord.desktop.i18n.Labels
import io.medrecord.desktop.model.dto.VersionInfoResponsePayload
import io.medrecord.desktop.service.AppVersionService
import java.time.Duration
import java.time.Instant
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

object AppUpdateHandler {
    private object Constants {
        const val CHECK_INTERVAL_HOURS = 6L
        val POLLING_INTERVAL_MS = Duration.ofHours(CHECK_INTERVAL_HOURS).toMillis()
    }

    val currentVersion: String = "1.0.15"

    private var lastCheckedAt: Instant? = null

    private var updateCheckJob: Job? = null

    /**
     * Replaceable so tests can supply their own dispatcher.
     */
    var mainDispatcher: CoroutineDispatcher = Dispatchers.Main

    /**
     * Callback bundle passed to [processFetchedUpdate].
     */
    internal data class UpdateCallbacks(
        val showUpdateAvailable: (VersionInfoResponsePayload) -> Unit,
        val markRestartRequired: () -> Unit,
        val setVersionInfo: (VersionInfoResponsePayload) -> Unit,
        val showError: (String) -> Unit,
        val showDismissableInfo: (String) -> Unit,
    )

    fun checkForUpdate(
        scope: CoroutineScope,
        showUpdateAvailableInfo: (VersionInfoResponsePayload) -> Unit,
        markRestartRequired: () -> Unit,
        setVersionUpdateInfo: (VersionInfoResponsePayload) -> Unit,
        setRestartReminderDismissed: (Boolean) -> Unit,
        showError: (String) -> Unit,
        showDismissableInfo: (String) -> Unit,
    ) {
        val callbacks = UpdateCallbacks(
            showUpdateAvailable = showUpdateAvailableInfo,
            markRestartRequired = markRestartRequired,
            setVersionInfo = setVersionUpdateInfo,
            showError = showError,
            showDismissableInfo = showDismissableInfo,
        )
        scope.launch(Dispatchers.IO) {
            // Cleared before fetching so a manual check shows the restart reminder again.
            setRestartReminderDismissed(false)
            val fetched = fetchUpdateInfo(callbacks.showError)
            processFetchedUpdate(fetched, callbacks, showMessage = true)
        }
    }

    /**
     * Fetches the latest version info.
     */
    internal suspend fun fetchUpdateInfo(
        showError: (String) -> Unit,
    ): VersionInfoResponsePayload? {
        return AppVersionService.fetchLatestVersionInfo(showError)
    }

    /**
     * Processes an already-fetched version payload: decides whether an update
     * is available, whether an installer already exists, delegates to the
     * appropriate callback, and conditionally cleans up old installers.
     */
    internal suspend fun processFetchedUpdate(
        latest: VersionInfoResponsePayload?,
        callbacks: UpdateCallbacks,
        showMessage: Boolean,
    ) {
        val isUpdateAvailable = latest != null &&
            VersionComparator.isUpdateAvailable(currentVersion, latest.version)
        // Only consulted when an update is available, so the non-null assertion on latest holds
        // here.
        val isInstallerExisted = isUpdateAvailable &&
            UpdateStorageManager.installerFileExists(latest!!.version)
        // Old installers are cleared whenever no update is pending or the pending update has no
        // downloaded installer yet; an installer already on disk for the newer version is kept.
        val shouldClearOldInstallers = !(isUpdateAvailable && isInstallerExisted)

        when {
            isUpdateAvailable -> {
                callbacks.setVersionInfo(latest!!)
                if (isInstallerExisted) {
                    callbacks.markRestartRequired()
                } else {
                    // Only the update-available prompt is switched to the main dispatcher; the
                    // other callbacks run on whatever dispatcher called this.
                    withContext(mainDispatcher) {
                        callbacks.showUpdateAvailable(latest)
                    }
                }
            }
            // A null fetch result also lands here, so a failed fetch during a manual check still
            // shows the no-update message after any error from the service.
            showMessage -> {
                callbacks.showDismissableInfo(Labels.static("warning.no.update.available"))
            }
        }

        if (shouldClearOldInstallers) {
            UpdateStorageManager.clearOldInstallerFiles()
        }
    }

    /**
     * Starts a background coroutine that checks for updates every 6 hours.
     *
     * @param scope The coroutine scope for the background job
     */
    fun startCheckingAppVersionUpdatePeriodically(
        scope: CoroutineScope,
        showUpdateAvailableInfo: (VersionInfoResponsePayload) -> Unit,
        markRestartRequired: () -> Unit,
        setVersionUpdateInfo: (VersionInfoResponsePayload) -> Unit,
        showError: (String) -> Unit,
        showDismissableInfo: (String) -> Unit,
    ) {
        // Repeated calls are ignored until stopCheckingAppVersionUpdatePeriodically resets the
        // job, even if the earlier scope has since been cancelled.
        if (updateCheckJob != null) return // Already started

        val callbacks = UpdateCallbacks(
            showUpdateAvailable = showUpdateAvailableInfo,
            markRestartRequired = markRestartRequired,
            setVersionInfo = setVersionUpdateInfo,
            showError = showError,
            showDismissableInfo = showDismissableInfo,
        )

        updateCheckJob = scope.launch(Dispatchers.IO) {
            while (isActive) {
                if (shouldCheckForUpdate()) {
                    // Stamped before the fetch, so a failed or slow fetch still counts as a check
                    // and the next one waits the full interval.
                    lastCheckedAt = Instant.now()
                    val fetched = fetchUpdateInfo(callbacks.showError)
                    processFetchedUpdate(fetched, callbacks, showMessage = false)
                }
                // The loop wakes every 6 hours; shouldCheckForUpdate then compares elapsed whole
                // hours, so a wake slightly under 6 hours after the last stamp truncates to 5 and
                // skips that round.
                delay(Constants.POLLING_INTERVAL_MS)
            }
        }
    }

    fun shouldCheckForUpdate(): Boolean {
        val now = Instant.now()
        // Duration.toHours truncates, e.g. 5h59m gives 5 and returns false.
        return lastCheckedAt == null || Duration.between(lastCheckedAt, now).toHours() >= Constants.CHECK_INTERVAL_HOURS
    }

    fun stopCheckingAppVersionUpdatePeriodically() {
        updateCheckJob?.cancel()
        updateCheckJob = null
    }
}
