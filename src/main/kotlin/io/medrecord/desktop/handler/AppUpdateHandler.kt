/*
 * Checks a remote service for a newer app version and routes the result into UI callbacks. It runs
 * either once on demand or as a repeating background loop. Both paths bundle their lambdas into
 * UpdateCallbacks, fetch via AppVersionService on Dispatchers.IO, then hand the payload to
 * processFetchedUpdate. That method compares against currentVersion, looks for an already
 * downloaded installer, and clears old installers. Object-level state is shared by the calls:
 * lastCheckedAt gates the loop's checks, and updateCheckJob keeps only one loop alive until stop
 * is called.
 */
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

    /**
     * Callback bundle passed to [processFetchedUpdate].
     */
    internal data class UpdateCallbacks(
        val showUpdateAvailable: (VersionInfoResponsePayload) -> Unit,
        val markRestartRequired: () -> Unit,
        val setVersionInfo: (VersionInfoResponsePayload) -> Unit,
        val showError: (String) -> Unit,
        val showDismissableInfo: (String) -> Unit
    )

    /**
     * Only the showUpdateAvailable callback is switched onto this dispatcher. Being a var, it can
     * be reassigned.
     */
    var mainDispatcher: CoroutineDispatcher = Dispatchers.Main

    internal object Constants {
        const val CHECK_INTERVAL_HOURS = 6L
        /**
         * 6 hours is 21,600,000 ms, the sleep between loop iterations.
         */
        val POLLING_INTERVAL_MS = Duration.ofHours(CHECK_INTERVAL_HOURS).toMillis()
    }

    val currentVersion: String = "1.0.18"

    /**
     * Written only by the periodic loop, after every fetch including a failed (null) one. The
     * one-off checkForUpdate leaves it untouched.
     */
    internal var lastCheckedAt: Instant? = null

    internal fun shouldCheckForUpdate(): Boolean {
        val last = lastCheckedAt ?: return true
        // toHours truncates: 5h59m yields 5, so no check yet. A null lastCheckedAt means the
        // loop's first iteration checks immediately.
        val elapsed = Duration.between(last, Instant.now()).toHours()
        return elapsed >= Constants.CHECK_INTERVAL_HOURS
    }

    /**
     * Non-null from start until stop. It guards against launching a second loop.
     */
    private var updateCheckJob: Job? = null

    fun checkForUpdate(
        scope: CoroutineScope,
        showUpdateAvailableInfo: (VersionInfoResponsePayload) -> Unit,
        markRestartRequired: () -> Unit,
        setVersionUpdateInfo: (VersionInfoResponsePayload) -> Unit,
        setRestartReminderDismissed: (Boolean) -> Unit,
        showError: (String) -> Unit,
        showDismissableInfo: (String) -> Unit
    ) {
        val callbacks = UpdateCallbacks(
            showUpdateAvailableInfo,
            markRestartRequired,
            setVersionUpdateInfo,
            showError,
            showDismissableInfo
        )

        scope.launch(Dispatchers.IO) {
            // The restart reminder is reset before fetching. showMessage=true tells the user when
            // nothing newer exists, unlike the silent periodic path.
            setRestartReminderDismissed(false)
            val latest = fetchUpdateInfo(callbacks.showError)
            processFetchedUpdate(latest, callbacks, showMessage = true)
        }
    }

    /**
     * Fetches the latest version info.
     */
    internal suspend fun fetchUpdateInfo(showError: (String) -> Unit): VersionInfoResponsePayload? {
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
        showMessage: Boolean
    ) {
        // A null payload from a failed fetch counts as no update; the non-null check also
        // smart-casts latest below.
        val isUpdateAvailable = latest != null &&
                VersionComparator.isUpdateAvailable(currentVersion, latest.version)

        val installerExists =
            isUpdateAvailable && UpdateStorageManager.installerFileExists(latest.version)

        if (isUpdateAvailable) {
            callbacks.setVersionInfo(latest)
            // With the installer already on disk, only a restart is flagged. Otherwise the user is
            // prompted on mainDispatcher.
            if (installerExists) {
                callbacks.markRestartRequired()
            } else {
                withContext(mainDispatcher) {
                    callbacks.showUpdateAvailable(latest)
                }
            }
        } else if (showMessage) {
            // This also runs when the fetch failed, since null is treated as no update.
            callbacks.showDismissableInfo(Labels.static("warning.no.update.available"))
        }

        // Cleanup is skipped only when a newer version's installer exists, so that file survives.
        if (!(isUpdateAvailable && installerExists)) {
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
        showDismissableInfo: (String) -> Unit
    ) {
        // Calling again while a loop is running does nothing.
        if (updateCheckJob != null) return

        val callbacks = UpdateCallbacks(
            showUpdateAvailableInfo,
            markRestartRequired,
            setVersionUpdateInfo,
            showError,
            showDismissableInfo
        )

        updateCheckJob = scope.launch(Dispatchers.IO) {
            while (isActive) {
                if (shouldCheckForUpdate()) {
                    val latest = fetchUpdateInfo(callbacks.showError)
                    // Stamped after the fetch whatever its outcome, so a failure still waits a
                    // full interval.
                    lastCheckedAt = Instant.now()
                    processFetchedUpdate(latest, callbacks, showMessage = false)
                }
                // The loop sleeps after every iteration, whether or not a check ran.
                delay(Constants.POLLING_INTERVAL_MS)
            }
        }
    }

    fun stopCheckingAppVersionUpdatePeriodically() {
        // Clearing the job lets a later start call launch a new loop.
        updateCheckJob?.cancel()
        updateCheckJob = null
    }
}
