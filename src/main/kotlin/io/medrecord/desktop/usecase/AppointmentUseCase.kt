/*
 * Use-case layer that passes appointment operations to AppointmentRepository. Only the two read
 * calls check SessionManager.userId first, and they return null when no user is set. Every other
 * call goes straight to the repository. uploadAudio is the one method that shapes data itself: it
 * wraps raw WAV bytes and the appointment id into multipart form parts before handing them on.
 */
package io.medrecord.desktop.usecase

import io.ktor.client.request.forms.formData
import io.ktor.http.Headers
import io.ktor.http.HttpHeaders
import io.ktor.http.content.PartData
import io.medrecord.desktop.model.dto.CreateManagedPerson
import io.medrecord.desktop.model.dto.appointment.CreateAppointmentPayload
import io.medrecord.desktop.repository.AppointmentRepository
import io.medrecord.desktop.state.SessionManager
import java.time.OffsetDateTime
import java.util.UUID

class AppointmentUseCase(private val appointmentRepository: AppointmentRepository) {

    /**
     * Skips the repository and returns null when SessionManager.userId is null. The id is only
     * checked, never passed on.
     */
    suspend fun getAllAppointments() =
        SessionManager.userId?.let { appointmentRepository.getAllAppointments() }

    suspend fun getAppointment(appointmentId: String, language: String, isAudio: Boolean) =
        SessionManager.userId
            ?.let { appointmentRepository.getAppointment(appointmentId, language, isAudio) }

    /**
     * Fetch consultation summary from the endpoint
     */
    suspend fun fetchConsultationSummary(appointmentId: String) =
        appointmentRepository.fetchConsultationSummary(appointmentId)


    /**
     * Deletes an appointment
     */
    suspend fun deleteAppointment(appointmentId: String) {
        appointmentRepository.deleteAppointment(appointmentId)
    }

    suspend fun createAppointment(createAppointmentPayload: CreateAppointmentPayload) =
        appointmentRepository.createAppointment(createAppointmentPayload)

    suspend fun createNewClient(managedPerson: CreateManagedPerson) =
        appointmentRepository.createNewClient(managedPerson)

    suspend fun uploadAudio(appointmentId: UUID, blobBytes: ByteArray) {
        val fileName = "recording.wav"
        // Builds two form parts: the appointment id as text, and the audio bytes with a WAV
        // content type and a fixed file name. Every upload therefore carries the same file name
        // whatever the appointment.
        val multipart: List<PartData> = formData {
            append("appointmentId", appointmentId.toString())
            append("audio", blobBytes, Headers.build {
                append(HttpHeaders.ContentType, "audio/wav")
                append(HttpHeaders.ContentDisposition, "filename=\"$fileName\"")
            })
        }
        appointmentRepository.uploadAudio(multipart)
    }

    /**
     * Passes the Azure token and region straight through, with no check here.
     */
    suspend fun recognizeSpeech(
        audioBytes: ByteArray, azureToken: String, region: String, language: String
    ) = appointmentRepository.recognizeSpeech(audioBytes, azureToken, region, language)

    suspend fun regenerateSummaryForConversationMapping(
        appointmentId: String,
        language: String,
        conversationMappingId: Int
    ) = appointmentRepository.regenerateSummaryForConversationMapping(
        appointmentId,
        language,
        conversationMappingId
    )

    /**
     * Assigns a client to an appointment
     *
     * @param appointmentId The ID of the appointment
     * @param clientId The ID of the client to assign
     * @param meetingIssue The issue of the meeting
     */
    suspend fun assignClientToAppointment(appointmentId: String, clientId: String, meetingIssue: String) {
        appointmentRepository.assignClientToAppointment(appointmentId, clientId, meetingIssue)
    }

    /**
     * endTime defaults to null, so callers that change the status without setting an end time can
     * leave it out. status is passed on as a raw Int.
     */
    suspend fun updateAppointmentStatus(
        appointmentId: String,
        status: Int,
        endTime: OffsetDateTime? = null,
    ) {
        appointmentRepository.updateAppointmentStatus(appointmentId, status, endTime)
    }

    suspend fun updateNumberOfParticipants(
        appointmentId: String,
        numberOfParticipants: Int,
    ) = appointmentRepository.updateNumberOfParticipants(appointmentId, numberOfParticipants)

}
