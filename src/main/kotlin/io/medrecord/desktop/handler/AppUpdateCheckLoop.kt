/*
 * Polls for app updates until the calling scope is cancelled, running a check only when
 * AppUpdateHandler allows it and sleeping a fixed interval between passes.
 */
package io.medrecord.desktop.handler

import java.time.Instant

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

internal suspend fun CoroutineScope.checkAppVersionUpdatesPeriodically(
    callbacks: AppUpdateHandler.UpdateCallbacks
) {
    while (isActive) {

        if (AppUpdateHandler.shouldCheckForUpdate()) {
            val latest = AppUpdateHandler.fetchUpdateInfo(callbacks.showError)
            AppUpdateHandler.processFetchedUpdate(
                latest = latest,
                callbacks = callbacks,
                showMessage = false
            )

            // This is set only after a check has run, so skipped passes leave the timestamp
            // unchanged.
            AppUpdateHandler.lastCheckedAt = Instant.now()
        }
        delay(AppUpdateHandler.Constants.POLLING_INTERVAL_MS)
    }
}
