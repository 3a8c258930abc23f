/*
 * Serializable request body that changes an appointment's status, sent as an integer code, with an
 * optional end time written by OffsetDateTimeSerializer.
 */
package io.medrecord.desktop.model.dto.appointment

import io.medrecord.desktop.util.OffsetDateTimeSerializer

import java.time.OffsetDateTime

import kotlinx.serialization.Serializable

@Serializable
data class AppointmentUpdateStatusRequestPayload(
    val appointmentId: String,
    val status: Int,
    @Serializable(with = OffsetDateTimeSerializer::class)
    val endTime: OffsetDateTime? = null
)
