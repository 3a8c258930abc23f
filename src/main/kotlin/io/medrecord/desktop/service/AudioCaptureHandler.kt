package io.medrecord.desktop.service

import io.medrecord.desktop.api.AudioUploader
import java.util.UUID

/**
 * Interface for audio capture functionality.
 *
 * Defines the contract for capturing audio from system sources and
 * microphones, and provides methods to control and query the capture process.
 */
interface AudioCaptureHandler {

    /**
     * Sets the uploader for captured audio, or `null` to clear it.
     */
    fun setAudioUploader(audioUploader: AudioUploader?)

    /**
     * Starts capturing audio from system and/or microphone sources.
     *
     * @param appointmentId identifier of the associated appointment.
     * @param includeSystemAudio whether system audio should be captured.
     * @param microphoneName name of the microphone device to capture from.
     * @param onWavReady callback receiving the WAV-encoded audio data.
     */
    fun startCapture(
        appointmentId: UUID?,
        includeSystemAudio: Boolean = false,
        microphoneName: String = "",
        onWavReady: ((ByteArray) -> Unit)? = null
    )

    /**
     * Stops capturing audio.
     */
    suspend fun stopCapture()

    /**
     * Pauses the current audio capture without finalizing it.
     *
     * Capturing can later be resumed by invoking [continueCapture].
     */
    fun pauseCapture()

    /**
     * Resumes audio capture after it has been paused.
     */
    fun continueCapture()

    /**
     * Indicates whether audio is currently being captured.
     */
    fun isCapturing(): Boolean

    /**
     * Updates audio capture settings.
     *
     * @param includeSystemAudio whether system audio should be captured.
     * @param microphoneName name of the preferred microphone device.
     */
    suspend fun updateCaptureSettings(
        includeSystemAudio: Boolean,
        microphoneName: String = "",
    )

    /**
     * Sets a listener for audio volume level changes.
     */
    fun setVolumeLevelListener(listener: (Float) -> Unit)

    /**
     * Called when the user has rejoined after a reconnect.
     */
    fun onRejoinedAfterReconnect(appointmentId: UUID?, onWavReady: (ByteArray) -> Unit)
}
