/*
 * Uploads an in-memory WAV byte array for an appointment by streaming it through `AudioUploader`.
 */
package io.medrecord.desktop.helper

import io.medrecord.desktop.api.AudioUploader
import java.io.ByteArrayInputStream
import java.util.UUID

internal suspend fun uploadWav(
    audioUploader: AudioUploader,
    wavData: ByteArray,
    appointmentId: UUID
) {
    audioUploader.upload(
        blob    = ByteArrayInputStream(wavData),
        appointmentId             =   appointmentId)
}
