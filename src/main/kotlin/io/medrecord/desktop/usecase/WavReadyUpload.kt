/*
 * Extension that passes finished WAV bytes and their appointment id to
 * AudioUploadingUseCase.onWavReady.
 */
package io.medrecord.desktop.usecase

import java.util.UUID

internal suspend fun AudioUploadingUseCase.uploadWavReady(
    bytes: ByteArray,
    appointmentId: UUID,
) {
    this.onWavReady(bytes, appointmentId)
}
