package io.medrecord.desktop.service

import io.medrecord.desktop.api.AudioUploader
import java.util.UUID

interface AudioCaptureHandler {
    
    /**
     * A null uploader is accepted and stored as is.
     */
    fun setAudioUploader(audioUploader: AudioUploader?)
    
    /**
     * Starts capturing audio for the specified appointment.
     * @param appointmentId The ID of the appointment being recorded
     */
    fun startCapture(appointmentId: UUID? ,    includeSystemAudio: Boolean = false,
        microphoneName: String = "",
        onWavReady: ((ByteArray) -> Unit)? = null)
    
    
    fun stopCapture(    )
    
    fun isCapturing(): Boolean
   /**
    * Suspends because a settings change pauses capture before restarting it.
    */
   suspend  fun updateCaptureSettings(
        includeSystemAudio: Boolean,
        microphoneName: String = ""
    )
    /**
     * The listener gets one volume value per captured chunk.
     */
    fun setVolumeLevelListener(listener: (Float) -> Unit)
    
}
