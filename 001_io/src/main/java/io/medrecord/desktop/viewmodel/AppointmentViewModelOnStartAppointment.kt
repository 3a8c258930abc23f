package io.medrecord.desktop.viewmodel

import io.medrecord.desktop.handler.handleException
import io.medrecord.desktop.i18n.Labels
import io.medrecord.desktop.mapper.toAppointmentPayload
import io.medrecord.desktop.model.dto.appointment.CreateAppointmentPayload
import io.medrecord.desktop.model.enums.AppointmentStatus
import java.time.OffsetDateTime

suspend fun AppointmentViewModel.runStartAppointment(
    createAppointmentPayload: CreateAppointmentPayload,
    selectedConversationMappingId: Int
) {
    // If creating the appointment throws, the recording flag, the appointment update and the
    // upload are all skipped.
    try {
        // Fall back to a placeholder label when no meeting issue was given.
        val resolvedMeetingIssue =
            createAppointmentPayload.meetingIssue ?: Labels.static("unknown.patient")

        // Create the appointment
        val createdAppointment = createAppointmentPayload.copy(
            meetingIssue = resolvedMeetingIssue,
            endTime = OffsetDateTime.now().plusMinutes(15),
        ).let { payload ->
            val appointmentId = appointmentUseCase.createAppointment(payload)
            // The mapped appointment carries the id returned by createAppointment and is marked
            // STARTED.
            payload.toAppointmentPayload(
                appointmentId = appointmentId, status = AppointmentStatus.STARTED, numberOfParticipants = numberOfParticipants.value
            )
        }
        // The recording flag is set before the upload starts.
        appState.updateIsRecording(true)
        updateAppointment(createdAppointment)
        startUpload(selectedConversationMappingId)
    } catch (e: Exception) {
        handleException(appState, e, "error.appointment.delete")
    }
}
