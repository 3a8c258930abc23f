/*
 * Holds an appointment for kotlinx.serialization, with every field optional and both timestamps
 * encoded by OffsetDateTimeSerializer.
 */
package io.medrecord.desktop.model.dto.appointment

import io.medrecord.desktop.model.enums.AppointmentStatus
import io.medrecord.desktop.util.OffsetDateTimeSerializer
import kotlinx.serialization.Serializable
import java.time.OffsetDateTime

/**
 * Missing keys decode to each default: null everywhere except appointmentStatus, which becomes
 * NOT_STARTED. The Int status and the enum appointmentStatus are independent fields.
 */
@Serializable
data class AppointmentPayload(
    val appointmentId: String? = null,
    val meetingIssue: String? = null,
    @Serializable(OffsetDateTimeSerializer::class) val startTime: OffsetDateTime? = null,
    val status: Int? = null,
    @Serializable(OffsetDateTimeSerializer::class) val endTime: OffsetDateTime? = null,
    val patientFullName: String? = null,
    val patientId: String? = null,
    val numberOfParticipants: Int? = null,
    val summary: String? = null,
    val appointmentStatus: AppointmentStatus? = AppointmentStatus.NOT_STARTED
)
