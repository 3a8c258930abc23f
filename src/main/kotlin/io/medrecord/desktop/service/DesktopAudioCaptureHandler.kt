package io.medrecord.desktop.service

import io.medrecord.desktop.api.AudioUploader
import io.medrecord.desktop.handler.OfflineUploadManager
import io.medrecord.desktop.helper.AudioCaptureHelper
import io.medrecord.desktop.helper.DesktopAudioUploader
import io.medrecord.desktop.helper.LogHelper
import io.medrecord.desktop.helper.NetworkMonitor
import io.medrecord.desktop.i18n.Labels
import io.medrecord.desktop.state.AppState
import io.medrecord.desktop.state.OfflineState
import java.io.ByteArrayOutputStream
import java.io.File
import java.nio.ByteBuffer
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.onFailure
import kotlinx.coroutines.delay
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Pause in milliseconds between stopping and restarting capture when settings change.
 */
const val WAIT_TIME = 500L

/**
 * Byte thresholds passed to the uploaders, one for online use and one for offline.
 */
const val ONLINE_UPLOAD_THRESHOLD = 1150000
const val OFFLINE_UPLOAD_THRESHOLD = 10500000

/**
 * Holds capture state for one appointment at a time; a second startCapture is ignored while
 * isCapturing is true.
 */
class DesktopAudioCaptureHandler(
    internal val appState: AppState,
    // Offline folder in the user's home directory
    internal val offlineFolder: File = File(System.getProperty("user.home"), "HealthTalkOfflineAudio"),
) : AudioCaptureHandler {

    private var isCapturing = false
    internal var currentAppointmentId: UUID? = null
    private var currentIncludeSystemAudio = true
    private var currentMicrophoneName = ""
    internal var audioUploader: AudioUploader? = null

    private var volumeLevelListener: ((Float) -> Unit)? = null
    private var networkMonitorJob: Job? = null

    // Coroutine scope for async operations
    private val scope: CoroutineScope = CoroutineScope(Dispatchers.IO + SupervisorJob())
    // ---------------- buffers / channels ----------------
    // Channel to deliver chunks from AudioCapture to the upload pipeline.
    // Unlimited capacity so writes are non-blocking.
    private var uploadChannel: Channel<ByteArray> = Channel(Channel.UNLIMITED)

    // Upload buffer accumulates audio before it is handed to the uploader
    // uploadBuffer holds pending PCM that is written out as a final WAV on stop
    internal val uploadBuffer = ByteArrayOutputStream()
    // liveBuffer for continuous PCM recording fed by the upload pipeline
    internal val liveBuffer = ByteArrayOutputStream()
    // ----------------------------------------------------

    // Offline processing state holder
    internal val offlineState = OfflineState()

    /**
     * Mutex ensures only one offline-flush coroutine runs at a time.
     */
    private val flushMutex = Mutex()

    init {
        // Ensure the offline folder exists
        if (!offlineFolder.exists()) {
            offlineFolder.mkdirs()
        }
    }

    internal val audioDataCallback = object : AudioCapture.AudioDataCallback {
        override fun onAudioDataAvailable(data: ByteBuffer) {
            // Empty buffers are dropped so no zero-length chunks reach the volume listener or
            // the channel.
            if (data.limit() <= 0) return
            try {
                // Rewind to read the whole buffer regardless of where the producer left the
                // position; without it a buffer already at its limit would be copied as empty.
                data.position(0)
                val byteArray = ByteArray(data.remaining())
                data.get(byteArray)
                // Chunks go straight to the upload channel, not to the live buffer
                volumeLevelListener?.invoke(AudioCaptureHelper.calculateVolume(byteArray))
                // Chunks arriving after stop are dropped quietly; sending to a closed channel
                // would only report an error for audio nobody will upload.
                if (!uploadChannel.isClosedForSend) {
                    // Send can only fail here if the channel is closed, since an unlimited channel
                    // never rejects for capacity.
                    uploadChannel.trySend(byteArray).onFailure {
                        appState.showError(Labels.static("error.listening.audio"))
                    }
                }
            } catch (e: Exception) {
                appState.showError(Labels.static("error.listening.audio"))
            }
        }
    }

    override fun setAudioUploader(audioUploader: AudioUploader?) {
        this.audioUploader = audioUploader
    }

    override fun startCapture(
        appointmentId: UUID?,
        includeSystemAudio: Boolean,
        microphoneName: String,
        onWavReady: ((ByteArray) -> Unit)?
    ) {
        // Start is ignored while a session runs, without an appointment, or when capture is
        // disabled, so a second call never spawns a second pipeline or monitor.
        if (isCapturing || appointmentId == null || !appState.audioCaptureState.isAudioCaptureEnabled) return
        // Offline flags are reset per session so a flush left over from an earlier appointment
        // does not change how new chunks are routed.
        offlineState.wasOffline = false
        offlineState.isFlushingOffline = false
        try {
            // Set before the pipeline starts so the network monitor's isCapturing provider sees
            // true right away.
            isCapturing = true
            currentAppointmentId = appointmentId
            currentIncludeSystemAudio = includeSystemAudio
            currentMicrophoneName = microphoneName

            // A fresh channel per session is required because stopCapture closes the previous one,
            // and a closed channel rejects every later send.
            uploadChannel = Channel(Channel.UNLIMITED)

            // Init upload pipeline before network monitor
            // Each chunk produced by the upload pipeline is handled in a tracked upload coroutine.
            DesktopAudioUploader.initUploadPipeline(
                scope = scope,
                liveBuffer = liveBuffer,
                uploadChannel = uploadChannel,
                appendToUploadBuffer = { chunk -> OfflineUploadManager.launchTracked { appendChunkAndReset(chunk, this, onWavReady) } })

            // Any monitor from an earlier session is cancelled first so only one job watches
            // connectivity.
            networkMonitorJob?.cancel()
            networkMonitorJob = NetworkMonitor.start(
                appState = appState,
                isCapturingState = { isCapturing },
                offlineState = offlineState
            )

            // The callback is registered before capture starts so the first chunks are not lost.
            AudioCapture.registerAudioDataCallback(audioDataCallback)

            AudioCapture.startCapture(
                includeSystemAudio = includeSystemAudio,
                microphoneName = microphoneName
            )
        } catch (e: Exception) {
            appState.showError(Labels.static("error.starting.audio.capture"))
            LogHelper.logAsync("Error starting capture: ${e.message}")
            // Rolling back the flag lets a later startCapture try again; otherwise the guard above
            // would block it.
            isCapturing = false
            networkMonitorJob?.cancel()
            // Closing the channel ends the pipeline this start began.
            uploadChannel.close()
        }
    }

    /**
     * Pausing stops only the capture source; the channel, pipeline and buffers stay open so
     * continueCapture resumes the same session.
     */
    override fun pauseCapture() = AudioCapture.stopCapture()

    override fun continueCapture() =
        AudioCapture.startCapture(
            includeSystemAudio = currentIncludeSystemAudio,
            microphoneName = currentMicrophoneName
        )

    /**
     * Stops capture and the network monitor.
     *
     * Flushes the uploadBuffer as a final WAV so the last segment before stop is
     * not lost, waits for all in-flight uploads, then clears liveBuffer, closes the
     * upload channel and cancels the pipeline coroutines.
     */
    override suspend fun stopCapture() {
        if (!isCapturing) return
        try {
            AudioCapture.stopCapture()
            isCapturing = false
            networkMonitorJob?.cancel()
            networkMonitorJob = null

            // Flush remaining uploadBuffer and launch WAV write — no audio lost on stop
            val bufferCopy = synchronized(uploadBuffer) {
                if (uploadBuffer.size() > 0) {
                    uploadBuffer.toByteArray().also { uploadBuffer.reset() }
                } else null
            }
            if (bufferCopy != null) {
                // A throwaway stream is passed as the upload buffer, with the copy's size as the
                // threshold, so this final chunk becomes one WAV of its own and is uploaded whatever
                // its size, not merged into the shared uploadBuffer that was just reset.
                DesktopAudioUploader.appendToUploadBuffer(
                    chunk = bufferCopy,
                    uploadThresholdBytes = bufferCopy.size,
                    isFlushingOffline = offlineState.isFlushingOffline,
                    uploadBuffer = ByteArrayOutputStream(),
                    appState = appState,
                    audioUploader = audioUploader,
                    currentAppointmentId = currentAppointmentId,
                    offlineFolder = offlineFolder
                )
            }
            // Wait for all in-flight upload coroutines before closing the channel
            OfflineUploadManager.waitAll()
            // Clear state to ensure idempotency
            currentAppointmentId = null
            volumeLevelListener = null
            // The channel is closed before the pipeline coroutines are cancelled, so the callback
            // stops sending even if the capture source delivers one more buffer.
            uploadChannel.close()
            synchronized(liveBuffer) { liveBuffer.reset() }
            // cancelChildren keeps the SupervisorJob alive, so the same scope can host the
            // pipeline again on the next startCapture.
            scope.coroutineContext.cancelChildren()
        } catch (e: Exception) {
            appState.showError(Labels.static("error.stopping.audio.capture"))
            LogHelper.logAsync("Error stopping capture: ${e.message}")
        }
    }

    override fun isCapturing() = isCapturing

    /**
     * Updates the audio capture settings (microphone and system audio) without
     * stopping the conversation. Restarts the capture stream with the new settings.
     */
    override suspend fun updateCaptureSettings(includeSystemAudio: Boolean, microphoneName: String) {
        if (!isCapturing) return
        if (includeSystemAudio != currentIncludeSystemAudio || microphoneName != currentMicrophoneName) {
            try {
                // isCapturing is cleared during the restart, so the ID is held locally and written
                // back only once the new stream has started.
                val appointmentId = currentAppointmentId // Copy appointment ID

                // Stop current capture
                AudioCapture.stopCapture()
                // Cleared during the pause so the network monitor treats the gap as not
                // capturing.
                isCapturing = false

                // Small delay to ensure clean stop
                delay(WAIT_TIME)

                // Update settings
                currentIncludeSystemAudio = includeSystemAudio
                // An empty name keeps the current microphone, so a change to system audio alone
                // does not lose the chosen device.
                if (microphoneName.isNotEmpty()) {
                    currentMicrophoneName = microphoneName
                }

                // Restart capture with new settings
                if (appointmentId != null && appState.audioCaptureState.isAudioCaptureEnabled) {
                    isCapturing = true
                    AudioCapture.registerAudioDataCallback(audioDataCallback)
                    AudioCapture.startCapture(
                        includeSystemAudio = currentIncludeSystemAudio,
                        microphoneName = currentMicrophoneName
                    )
                    // Restore appointment ID after successful restart
                    currentAppointmentId = appointmentId
                }
            } catch (e: Exception) {
                appState.showError(Labels.static("error.updating.audio.capture.settings"))
                LogHelper.logAsync("Error updating audio capture settings ${e}")
                isCapturing = false
                currentAppointmentId = null

            }
        }
    }

    override fun setVolumeLevelListener(listener: (Float) -> Unit) {
        volumeLevelListener = listener
    }

    override fun onRejoinedAfterReconnect(appointmentId: UUID?, onWavReady: (ByteArray) -> Unit) {
        OfflineUploadManager.launchTracked {
            // The lock keeps two quick reconnects from running flushOfflineAudio at the same time
            // and uploading the same offline files twice.
            flushMutex.withLock {
                try {
                    offlineState.isFlushingOffline = true
                    // Waits two seconds after reconnect before uploading stored audio.
                    delay(2000)
                    LogHelper.logAsync("Reconnected for appointment $appointmentId, flushing offline audio...")
                    appointmentId?.let {
                        DesktopAudioUploader.flushOfflineAudio(
                            currentAppointmentId = it,
                            appState = appState,
                            audioUploader = audioUploader,
                            offlineFolder = offlineFolder,
                            liveBuffer = liveBuffer
                        )
                    }
                    LogHelper.logAsync("Done flushing offline audio for $appointmentId.")
                } catch (e: Exception) {
                    LogHelper.logAsync("Error flushing after reconnect: ${e.message}")
                } finally {
                    // Cleared in finally so a failed flush does not leave new chunks routed as
                    // though a flush were still running.
                    offlineState.isFlushingOffline = false
                }
            }
        }
    }

    companion object{
        var isOnline  :Boolean = true
    }
}
