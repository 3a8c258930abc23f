package io.medrecord.desktop.viewmodel

import java.util.UUID

/**
 * Hands the reconnected recording's .wav bytes to [AudioUploadingUseCase]
 * for the currently selected appointment.
 */
suspend fun AppointmentViewModel.uploadReconnectWav(bytes: ByteArray) {
    // A null or malformed appointmentId makes UUID.fromString throw here.
    audioUploadingUseCase.onWavReady(bytes, UUID.fromString(appointment.value?.appointmentId))
}
