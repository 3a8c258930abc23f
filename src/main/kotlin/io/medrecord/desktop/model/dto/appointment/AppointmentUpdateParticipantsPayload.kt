/*
 * Serializable request body setting an appointment's participant count; both fields have defaults.
 */
package io.medrecord.desktop.model.dto.appointment

import kotlinx.serialization.Serializable

@Serializable
data class AppointmentUpdateParticipantsPayload(
    val appointmentId: String? = null,
    val numberOfParticipants: Int = 0
)
