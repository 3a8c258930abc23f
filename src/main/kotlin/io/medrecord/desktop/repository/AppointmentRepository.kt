/*
 * Delegates every appointment operation to AppointmentApiService, forwarding arguments unchanged
 * and returning its results as they come. The class keeps no state besides the service reference,
 * so nothing is cached, retried or mapped here. Exceptions from the service reach the caller
 * directly, and the service's signatures decide whether each result can be null.
 */
package io.medrecord.desktop.repository

import io.ktor.http.content.PartData
import io.medrecord.desktop.api.AppointmentApiService
import io.medrecord.desktop.model.dto.BaseResponseDataPayload
import io.medrecord.desktop.model.dto.CreateManagedPerson
import io.medrecord.desktop.model.dto.ManagedPerson
import io.medrecord.desktop.model.dto.appointment.AppointmentPayload
import io.medrecord.desktop.model.dto.appointment.AppointmentResponsePayload
import io.medrecord.desktop.model.dto.appointment.CreateAppointmentPayload
import io.medrecord.desktop.model.dto.callReport.CallReportPayload
import io.medrecord.desktop.model.event.summary.Summary
import java.time.OffsetDateTime

/**
 * Repository pattern for managing appointment data.
 * Abstracts data source and provides a clean interface to ViewModels.
 */
class AppointmentRepository(
    private val apiService: AppointmentApiService
) {

    /**
     * Fetches all appointments from the API.
     *
     * @return List of appointments
     */
    suspend fun getAllAppointments(): List<AppointmentPayload> {
        return apiService.getAllAppointments()
    }

    /**
     * Fetches a specific appointment by its ID.
     *
     * @param appointmentId The ID of the appointment to fetch
     */
    suspend fun getAppointment(
        appointmentId: String,
        language: String,
        isAudio: Boolean
    ): BaseResponseDataPayload<AppointmentResponsePayload?>? {
        // Both the outer payload and its data may be null, so callers must check each level.
        return apiService.getAppointment(appointmentId, language, isAudio)
    }

    suspend fun fetchConsultationSummary(appointmentId: String): Summary {
        return apiService.fetchConsultationSummary(appointmentId)
    }

    suspend fun deleteAppointment(appointmentId: String) {
        // Returns nothing, so success is signalled only by the call not throwing.
        apiService.deleteAppointment(appointmentId)
    }

    suspend fun createAppointment(createAppointmentPayload: CreateAppointmentPayload): String {
        // The String from the service is handed back as is; this class gives it no meaning.
        return apiService.createAppointment(createAppointmentPayload)
    }

    suspend fun createNewClient(createManagedPerson: CreateManagedPerson): ManagedPerson {
        return apiService.createNewClient(createManagedPerson)
    }

    suspend fun uploadAudio(formData: List<PartData>) {
        // formData is forwarded without checks, so an empty list still reaches the service.
        apiService.uploadAudio(formData)
    }

    /**
     * The Azure token and region come from the caller on every call. This repository holds no
     * credentials of its own.
     */
    suspend fun recognizeSpeech(
        audioBytes: ByteArray,
        azureToken: String,
        region: String,
        language: String
    ): String {
        // audioBytes is passed through untouched; no format or length check happens here.
        return apiService.recognizeSpeech(audioBytes, azureToken, region, language)
    }

    suspend fun regenerateSummaryForConversationMapping(
        appointmentId: String,
        language: String,
        conversationMappingId: Int
    ): CallReportPayload? {
        // A null result is passed through, so callers decide how to handle a missing regenerated
        // report.
        return apiService.regenerateSummaryForConversationMapping(appointmentId, language, conversationMappingId)
    }

    suspend fun assignClientToAppointment(
        appointmentId: String,
        clientId: String,
        meetingIssue: String
    ) {
        apiService.assignClientToAppointment(appointmentId, clientId, meetingIssue)
    }

    suspend fun updateAppointmentStatus(
        appointmentId: String,
        status: Int,
        endTime: OffsetDateTime? = null
    ) {
        // endTime defaults to null, so callers updating only the status can omit it and null is
        // still forwarded.
        apiService.updateAppointmentStatus(appointmentId, status, endTime)
    }

    suspend fun updateNumberOfParticipants(
        appointmentId: String,
        numberOfParticipants: Int
    ): BaseResponseDataPayload<List<String>> {
        // The service's response is returned unchanged for the caller to read.
        return apiService.updateNumberOfParticipants(appointmentId, numberOfParticipants)
    }
}
