/*
 * Converts between the create-appointment payload and the full appointment payload, in both
 * directions, as extension functions.
 */
package io.medrecord.desktop.mapper

import io.medrecord.desktop.model.dto.appointment.AppointmentPayload
import io.medrecord.desktop.model.dto.appointment.CreateAppointmentPayload
import io.medrecord.desktop.model.enums.AppointmentStatus

/**
 * Id, status and participant count are absent from the create payload, so the caller supplies
 * them; the participant count defaults to null.
 */
fun CreateAppointmentPayload.toAppointmentPayload(
    appointmentId: String?,
    status: AppointmentStatus,
    numberOfParticipants: Int? = null
): AppointmentPayload {
    return AppointmentPayload(
        appointmentId = appointmentId,
        meetingIssue = meetingIssue,
        startTime = startTime,
        endTime = endTime,
        patientFullName = patientName,
        appointmentStatus = status,
        numberOfParticipants = numberOfParticipants
    )
}

fun AppointmentPayload.toCreateAppointmentPayload(): CreateAppointmentPayload {
    // Arguments are positional, so their order must follow the CreateAppointmentPayload
    // constructor; id, status and participant count are dropped.
    return CreateAppointmentPayload(
        null,
        null,
        meetingIssue,
        null,
        patientFullName,
        startTime,
        endTime
    )
}
