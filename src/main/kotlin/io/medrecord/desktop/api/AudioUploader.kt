package io.medrecord.desktop.api

import java.io.InputStream
import java.util.UUID

/**
 * Contract to upload an audio stream (blob) mapped to an appointment.
 */
interface AudioUploader {
    /**
     * Upload audio to the server.
     *
     * @param blob InputStream with audio bytes.
     * @param appointmentId Target appointment identifier to map the upload to.
     */
    suspend fun upload(blob: InputStream, appointmentId: UUID)
}
