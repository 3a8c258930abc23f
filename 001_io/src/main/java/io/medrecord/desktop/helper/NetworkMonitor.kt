package io.medrecord.desktop.helper

import io.medrecord.desktop.api.AudioUploader
import io.medrecord.desktop.service.DesktopAudioCaptureHandler
import io.medrecord.desktop.state.AppState
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

const val DELAY_TIME = 2_000L

object NetworkMonitor {

    /**
     * Returns the polling job; the loop ends on its own once isCapturingState() turns false, and
     * cancelling the returned job also tears down the private scope.
     */
    fun start(
        appState: AppState,
        isCapturingState: () -> Boolean,
        offlineState: OfflineState,
        audioUploader: AudioUploader?,
        currentAppointmentId: UUID?,
        liveBuffer: ByteArrayOutputStream,
        offlineFolder: File,
        uploadThresholdBytes: Int,
        offlineUploadThreshold: Int
    ): Job {

        // A scope of its own, so the flush job launched on it is cancelled along with the monitor
        // in the finally block.
        val monitorScope = CoroutineScope(Job() + Dispatchers.IO)

        return monitorScope.launch {
            try {
                // Poll connectivity while capturing; flush offline audio once the connection comes back
                while (isCapturingState()) {
                    try {
                        val online = isNetworkAvailable("https://consultation-service.example")
                        appState.updateConnectionStatus(online)
                        DesktopAudioCaptureHandler.setOnline(online)

                        if (online) {
                            if (offlineState.wasOffline) {
                                offlineState.wasOffline = false
                                offlineState.flushingOffline = true
                                try {
                                    val flushJob = OfflineAudioUploader.flushOfflineAudioBeforeStreaming(
                                        monitorScope,
                                        appState,
                                        audioUploader,
                                        currentAppointmentId,
                                        liveBuffer,
                                        offlineFolder,
                                        uploadThresholdBytes,
                                        offlineUploadThreshold
                                    )
                                    // Clears the flag whether the flush completes, fails or is
                                    // cancelled.
                                    flushJob.invokeOnCompletion {
                                        offlineState.flushingOffline = false
                                    }
                                    // Waiting here stops the next poll from starting a second
                                    // flush while this one still runs.
                                    flushJob.join()
                                } catch (ce: CancellationException) {
                                    offlineState.flushingOffline = false
                                    ErrorLogger.logAsync("Flush job cancelled safely")
                                } catch (e: Exception) {
                                    offlineState.flushingOffline = false
                                    ErrorLogger.logAsync("Offline flush exception: ${e.message}")
                                }
                            }
                        } else {
                            // Set on every offline poll; only the first online poll afterwards
                            // triggers a flush, because it clears the flag before flushing.
                            offlineState.wasOffline = true
                        }
                    } catch (e: Exception) {
                        ErrorLogger.logAsync("Network monitor loop exception: ${e.message}")
                    }

                    // One poll every 2,000 ms (DELAY_TIME); it sits outside the inner try, so
                    // cancellation during the wait ends the loop.
                    delay(DELAY_TIME)
                }
            } finally {
                // Resets the flag even if the loop exits mid-flush.
                offlineState.flushingOffline = false
                monitorScope.cancel()
            }
        }
    }

}
