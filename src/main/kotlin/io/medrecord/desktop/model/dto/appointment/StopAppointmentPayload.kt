/*
 * Serializable pair of appointment id and language, both required, with no defaults.
 */
package io.medrecord.desktop.model.dto.appointment

import kotlinx.serialization.Serializable

@Serializable
data class StopAppointmentPayload(
    val appointmentId: String,
    val language: String
)
