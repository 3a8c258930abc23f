package io.medrecord.desktop.api.impl

import io.medrecord.desktop.api.AudioUploader
import io.medrecord.desktop.helper.ErrorLogger
import io.medrecord.desktop.usecase.AppointmentUseCase
import java.io.InputStream
import java.util.UUID

class RestAudioUploader(
    private val appointmentUseCase: AppointmentUseCase
) : AudioUploader {
    override suspend fun upload(blob: InputStream, appointmentId: UUID) {
        // Use Kotlin's safe 'use' block to handle the stream lifecycle
        blob.use { input ->
            // Convert the incoming audio stream into a byte array
            val audioBytes = input.readBytes()

            // Failures are logged and swallowed, so callers cannot tell a failed upload from a
            // successful one.
            try {
                // Delegate the upload to the use-case layer
                appointmentUseCase.uploadAudio(appointmentId, audioBytes)
            } catch (e: Exception) {
                // Log the error without throwing an exception back to the caller
                ErrorLogger.logAsync("Failed to upload audio for $appointmentId: $e")
            }
        }
    }
}
