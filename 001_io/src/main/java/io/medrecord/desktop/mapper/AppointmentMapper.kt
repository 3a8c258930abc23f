package io.medrecord.desktop.mapper

import io.medrecord.desktop.model.dto.appointment.AppointmentPayload
import io.medrecord.desktop.model.dto.appointment.CreateAppointmentPayload
import io.medrecord.desktop.model.enums.AppointmentStatus

/**
 * Copies the shared fields and renames patientName to patientFullName. The identifier, status and
 * participant count are not on the create payload, so they must be passed in, with the count left
 * null by default.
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
        numberOfParticipants = numberOfParticipants,
        status = status
    )
}

fun AppointmentPayload.toCreateAppointmentPayload(): CreateAppointmentPayload {
    // Positional arguments: the three nulls and the fourth null are fields this payload does not
    // hold, so argument order has to match the constructor exactly.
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
