/*
 * Holds the fields sent to create an appointment as a kotlinx-serializable data class, with both
 * timestamps encoded by OffsetDateTimeSerializer.
 */
package io.medrecord.desktop.model.dto.appointment

import io.medrecord.desktop.util.OffsetDateTimeSerializer
import java.time.OffsetDateTime
import kotlinx.serialization.Serializable

/**
 * Every property defaults to null, so a payload can set just some fields, and conversationMappings
 * may itself contain null entries.
 */
@Serializable
data class CreateAppointmentPayload(
    val conversationMappings: List<Int?>? = null,
    val isFaceToFace: Boolean? = null,
    val meetingIssue: String? = null,
    val patientId: String? = null,
    val patientName: String? = null,
    @Serializable(with = OffsetDateTimeSerializer::class)
    val startTime: OffsetDateTime? = null,
    @Serializable(with = OffsetDateTimeSerializer::class)
    val endTime: OffsetDateTime? = null
)
