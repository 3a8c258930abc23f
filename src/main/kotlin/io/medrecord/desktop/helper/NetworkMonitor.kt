/*
 * Polls connectivity every two seconds while capture is active. Each result goes to `AppState` and
 * `DesktopAudioCaptureHandler.isOnline`. Offline periods are recorded in
 * `OfflineState.wasOffline`.
 */
package io.medrecord.desktop.helper

import io.medrecord.desktop.service.DesktopAudioCaptureHandler
import io.medrecord.desktop.state.AppState
import io.medrecord.desktop.state.OfflineState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

object NetworkMonitor {
    fun start(
        appState: AppState,
        isCapturingState: () -> Boolean,
        offlineState: OfflineState
    ): Job {
        // A fresh scope not tied to the caller; the returned Job is the only handle for cancelling
        // the loop.
        val monitorScope = CoroutineScope(Job() + Dispatchers.IO)
        return monitorScope.launch {
            // The condition is checked before each pass, so the loop ends at most one delay after
            // capture stops.
            while (isCapturingState()) {
                try {

                    val online = isNetworkAvailable("https://consultation-service.example")
                    appState.updateConnectionStatus(online)
                    DesktopAudioCaptureHandler.isOnline = online

                    // An offline result sets `wasOffline`, and the first online result after that
                    // clears it.
                    if (!online) {
                        offlineState.wasOffline = true
                    } else if (offlineState.wasOffline) {
                        offlineState.wasOffline = false
                    }

                } catch (e: Exception) {
                    // Errors are logged remotely and the loop keeps polling.
                    LogHelper.logAsync("Network monitor loop exception: ${e.message}")
                }
                delay(2000)
            }
        }
    }
}
