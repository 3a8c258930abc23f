package io.medrecord.desktop.service

import io.medrecord.desktop.api.AudioUploader
import io.medrecord.desktop.helper.AudioCaptureHelper
import io.medrecord.desktop.helper.ErrorLogger
import io.medrecord.desktop.helper.NetworkMonitor
import io.medrecord.desktop.helper.OfflineAudioUploader
import io.medrecord.desktop.helper.OfflineState
import io.medrecord.desktop.i18n.Labels
import io.medrecord.desktop.state.AppState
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
import kotlinx.coroutines.delay

/**
 * Holds capture state for one appointment at a time; a second startCapture is ignored while
 * isCapturing is true.
 */
class DesktopAudioCaptureHandler(private val appState: AppState) : AudioCaptureHandler {
    private var isCapturing = false
    private var currentAppointmentId: UUID? = null
    private var currentIncludeSystemAudio: Boolean = true
    private var currentMicrophoneName: String = ""
    private var audioUploader: AudioUploader? = null
    private var volumeLevelListener: ((Float) -> Unit)? = null

    private var networkMonitorJob: Job? = null

    companion object {
        var isOnline: Boolean = true


    }

    // Coroutine scope for async operations
    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())

    // ---------------- buffers / channels ----------------
    // Live buffer used only for chunked/timed flush
    private val liveBuffer = ByteArrayOutputStream()

    // Upload buffer accumulates audio before it is handed to the uploader
    private var uploadBuffer = ByteArrayOutputStream()

    // Channel to deliver chunks from AudioCapture to the upload pipeline.
    // Unlimited capacity so writes are non-blocking.
    private var uploadChannel: Channel<ByteArray?> = Channel(Channel.UNLIMITED)

    // ----------------------------------------------------

    // Calculate directory for offline audio files
    private val offlineFolder = File(System.getProperty("user.home"), "HealthTalkOfflineAudio")

    // Offline processing state holder
    private val offlineState = OfflineState()




    /**
     * Makes sure the offline folder exists before any offline audio can be written to it.
     */
    init {

        if (!offlineFolder.exists()) offlineFolder.mkdirs()
    }

    private val audioDataCallback = object : AudioCapture.AudioDataCallback {
        override fun onAudioDataAvailable(data: ByteBuffer) {
            try {
                // Empty buffers are dropped so no zero-length chunks reach the volume listener or
                // the channel.
                if (data.remaining() <= 0) return
                // Rewinds to the start, so the chunk holds everything from position 0 up to the
                // limit.
                data.position(0)

                val chunk = ByteArray(data.remaining())
                data.get(chunk)

                // Chunks go straight to the upload channel, not to the live buffer

                volumeLevelListener?.invoke(AudioCaptureHelper.calculateVolume(chunk))

                 // After stopCapture closes the channel, late callbacks are skipped silently
                 // instead of raising an error.
                 if (!uploadChannel.isClosedForSend) {
                    val result = uploadChannel.trySend(chunk)

                    // Send can only fail here if the channel is closed, since an unlimited channel
                    // never rejects for capacity.
                    if (result.isClosed) {
                        appState.showError(Labels.static("error.listening.audio"))
                    } else if (result.isFailure) {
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
        // Without an appointment id no session starts, so every uploaded chunk has an appointment
        // to belong to.
        if (isCapturing || appointmentId == null) return

        val audioCapture = appState.audioCaptureState
        if (!audioCapture.isAudioCaptureEnabled) return

        // Offline flags are reset so a new session does not inherit a pending offline flush from
        // the last one.
        offlineState.wasOffline = false
        offlineState.isFlushingOffline = false

        try {
            // Set before the pipeline starts so the network monitor's isCapturing provider sees
            // true right away.
            isCapturing = true
            currentAppointmentId = appointmentId
            currentIncludeSystemAudio = includeSystemAudio
            currentMicrophoneName = microphoneName

            // Create a new channel per session
            uploadChannel = Channel(Channel.UNLIMITED)

            // Init upload pipeline before network monitor
            OfflineAudioUploader.initUploadPipeline(
                isOnlineCheck = { offlineState.isFlushingOffline },
                scope = scope,
                liveBuffer = liveBuffer,
                uploadChannel = uploadChannel
            ) { line ->
                OfflineAudioUploader.appendToUploadBuffer(
                    line,
                    uploadBuffer,
                    ONLINE_UPLOAD_THRESHOLD,
                    appState,
                    audioUploader,
                    currentAppointmentId,
                    offlineFolder,
                    onWavReady
                )
            }

            // Any monitor left from an earlier session is stopped before a new one is launched.
            networkMonitorJob?.cancel()

            networkMonitorJob = NetworkMonitor.start(
                appState, isCapturingProvider = { isCapturing }, offlineState, audioUploader, currentAppointmentId, liveBuffer, offlineFolder, ONLINE_UPLOAD_THRESHOLD, OFFLINE_UPLOAD_THRESHOLD
            )
            // The callback is registered before capture starts so the first chunks are not lost.
            AudioCapture.registerAudioDataCallback(audioDataCallback)

            AudioCapture.startCapture(includeSystemAudio, microphoneName)

        } catch (e: Exception) {
            appState.showError(Labels.static("error.starting.audio.capture"))
            ErrorLogger.logAsync("Error starting capture: ${e.message}")
            // Rollback lets a later startCapture try again; the upload pipeline and channel are
            // left as they were.
            isCapturing = false
            networkMonitorJob?.cancel()
        }
    }



    override fun stopCapture() {
        if (!isCapturing) return

        try {
            // Native capture stops first so no new chunks arrive while the channel is closed.
            AudioCapture.stopCapture()

            isCapturing = false

            currentAppointmentId = null
            volumeLevelListener = null
            networkMonitorJob?.cancel()
            networkMonitorJob = null
            // Cancels the upload pipeline and any other coroutine started in scope, but the scope
            // itself stays usable for the next session.
            scope.coroutineContext.cancelChildren()
            uploadChannel.close()
            // Unsent buffered audio is discarded here; the live buffer is not reset.
            uploadBuffer.reset()

        } catch (e: Exception) {
            appState.showError(Labels.static("error.stopping.audio.capture"))
            ErrorLogger.logAsync("Error stopping capture: ${e.message}")
        }
    }
    override fun isCapturing(): Boolean {
        return isCapturing
    }

    override suspend fun updateCaptureSettings(includeSystemAudio: Boolean, microphoneName: String) {
        try {
            if (isCapturing) {
                if (includeSystemAudio != currentIncludeSystemAudio || microphoneName != currentMicrophoneName) {
                    val appointmentId = currentAppointmentId

                    // STOP old pipeline but DON'T set currentAppointmentId = null
                    AudioCapture.stopCapture()
                    // Cleared during the pause so the network monitor treats the gap as not
                    // capturing.
                    isCapturing = false

                    // Waits WAIT_TIME ms before reopening the device.
                    kotlinx.coroutines.delay(WAIT_TIME)

                    // restart pipeline
                    currentIncludeSystemAudio = includeSystemAudio
                    // An empty name keeps the previous microphone rather than clearing it.
                    if (microphoneName.isNotEmpty()) currentMicrophoneName = microphoneName

                    // reinit capture only (reuse same channels)
                    if (appointmentId != null && appState.audioCaptureState.isAudioCaptureEnabled) {
                        isCapturing = true
                        AudioCapture.registerAudioDataCallback(audioDataCallback)
                        AudioCapture.startCapture(currentIncludeSystemAudio, currentMicrophoneName)

                        // restore appointment
                        currentAppointmentId = appointmentId
                    }
                }
            }
        } catch (e: Exception) {
            appState.showError(Labels.static("error.updating.audio.capture.settings"))
            ErrorLogger.logAsync("Error updating audio capture settings $e")

            isCapturing = false
            currentAppointmentId = null
        }
    }
    override fun setVolumeLevelListener(listener: (Float) -> Unit) {
        // Wrapped in a new lambda, so setting it again replaces the old listener.
        this.volumeLevelListener = { volume -> listener(volume) }
    }
}
