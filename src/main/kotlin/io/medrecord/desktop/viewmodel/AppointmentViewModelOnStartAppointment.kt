package io.medrecord.desktop.viewmodel

import io.medrecord.desktop.i18n.Labels
import io.medrecord.desktop.mapper.toAppointmentPayload
import io.medrecord.desktop.model.dto.appointment.AppointmentPayload
import io.medrecord.desktop.model.dto.appointment.CreateAppointmentPayload
import io.medrecord.desktop.model.enums.AppointmentStatus
import java.time.OffsetDateTime
import kotlinx.coroutines.CancellationException

/**
 * Handles the action of starting an appointment.
 *
 * Fills in the meeting issue (falling back to a default label) and an end time
 * 15 minutes from now, creates the appointment, stores the current
 * [numberOfParticipants] for it and builds the started [AppointmentPayload].
 *
 * On success, marks the application as recording, clears the pending create
 * payload and starts the upload for the selected conversation mapping.
 *
 * On failure, displays an error notification to the user.
 */
internal suspend fun AppointmentViewModel.startAppointmentWork(
    createAppointmentPayload: CreateAppointmentPayload,
    selectedConversationMappingId: Int
) {
    // If creating the appointment throws, the recording flag, the appointment update and the
    // upload are all skipped.
    try {
        // Fall back to a placeholder label when no meeting issue was given.
        val meetingIssue =
            createAppointmentPayload.meetingIssue ?: Labels.static("unknown.patient")
        // The end time is fixed at start, e.g. starting at 10:00 gives 10:15, replacing any end
        // time passed in.
        val endTime = OffsetDateTime.now().plusMinutes(15L)
        val updatedCreateAppointmentPayload =
            createAppointmentPayload.copy(meetingIssue = meetingIssue, startTime = startTime.value, endTime = endTime)
        // Create the appointment
        val appointmentId = appointmentUseCase.createAppointment(updatedCreateAppointmentPayload)
        // The appointment id only exists after creation succeeds, so participants are stored after
        // createAppointment; if creation throws, nothing is stored.
        updateNumberOfParticipants(appointmentId, numberOfParticipants.value)
        // The mapped appointment carries the id returned by createAppointment and is marked
        // STARTED.
        val createdAppointment = updatedCreateAppointmentPayload.toAppointmentPayload(
            appointmentId,
            AppointmentStatus.STARTED,
            numberOfParticipants.value
        )
        // Recording state is set before the upload starts, but after creation and the participant
        // update, so a failure in either leaves recording off.
        appState.updateIsRecording(true)
        updateAppointment(createdAppointment)
        updateCreateAppointmentPayload(null)
        startUpload(selectedConversationMappingId)
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        appState.showError(Labels.static("error.start.appointment"))
    }
}
