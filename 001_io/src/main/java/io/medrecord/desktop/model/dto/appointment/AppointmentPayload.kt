package io.medrecord.desktop.model.dto.appointment

import io.medrecord.desktop.model.enums.AppointmentStatus
import io.medrecord.desktop.util.OffsetDateTimeSerializer
import java.time.OffsetDateTime
import kotlinx.serialization.Serializable

/**
 * Every field defaults, so a payload with any keys missing still decodes; absent appointmentStatus
 * becomes NOT_STARTED, while an explicit null stays null. Timestamps go through
 * OffsetDateTimeSerializer.
 */
@Serializable
data class AppointmentPayload(
    val appointmentId: String?=null,
    val meetingIssue: String?=null,
    @Serializable(with = OffsetDateTimeSerializer::class)
    val startTime: OffsetDateTime?=null,
    val status: Int?=null,
    @Serializable(with = OffsetDateTimeSerializer::class)
    val endTime: OffsetDateTime?=null,
    val patientFullName: String?=null,
    val numberOfParticipants: Int?=null,
    val summary: String?=null,
    val appointmentStatus: AppointmentStatus?=AppointmentStatus.NOT_STARTED,
)
