package io.medrecord.desktop.api.impl

import io.medrecord.desktop.api.AudioUploader
import io.medrecord.desktop.helper.LogHelper
import io.medrecord.desktop.usecase.AppointmentUseCase
import java.io.InputStream
import java.util.UUID

class RestAudioUploader(private val appointmentUseCase: AppointmentUseCase) : AudioUploader {

    /**
     * The stream is always closed, even when reading fails; upload errors are logged and
     * rethrown, so callers can keep the audio.
     */
    override suspend fun upload(blob: InputStream, appointmentId: UUID) {
        blob.use { input ->
            val audioBytes = input.readBytes()
            try {
                appointmentUseCase.uploadAudio(appointmentId, audioBytes)
            } catch (e: Exception) {
                LogHelper.logAsync("Failed to upload audio for $appointmentId: $e")
                throw e
            }
        }
    }
}
