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

/**
 * Thin pass-through to AppointmentApiService. Arguments are forwarded unchanged, and failures
 * propagate to the caller untouched.
 */
class AppointmentRepository(
    private val apiService: AppointmentApiService
) {

    suspend fun getAllAppointments():
            List<AppointmentPayload> {
        return apiService.getAllAppointments()
    }

    /**
     * language and isAudio go straight to the service, and this class picks no defaults for them.
     */
    suspend fun getAppointment(
        appointmentId: String,
        language: String,
        isAudio: Boolean
    ): BaseResponseDataPayload<AppointmentResponsePayload> =
        apiService.getAppointment(
            appointmentId,
            language,
            isAudio,
        )

    suspend fun fetchConsultationSummary(
        appointmentId: String
    ): Summary = apiService.fetchConsultationSummary(appointmentId)

    suspend fun deleteAppointment(appointmentId: String) {
        apiService.deleteAppointment(appointmentId)
    }

    suspend fun createAppointment(createAppointmentPayload: CreateAppointmentPayload): String = apiService.createAppointment(createAppointmentPayload)

    suspend fun createNewClient(createManagedPerson: CreateManagedPerson): ManagedPerson = apiService.createNewClient(createManagedPerson)

    suspend fun uploadAudio(formData: List<PartData>) {
        apiService.uploadAudio(formData)
    }

    /**
     * The subscription key and region come from the caller and are passed on without any check or
     * caching here.
     */
    suspend fun recognizeSpeech(
        audioBytes: ByteArray,
        subscriptionKey: String,
        region: String,
        language: String
    ): String = apiService.recognizeSpeech(
        audioBytes,
        subscriptionKey,
        region,
        language
    )

    /**
     * conversationMappingId is not checked against the mappings assigned to this appointment.
     */
    suspend fun regenerateSummaryForConversationMapping(
        appointmentId: String,
        language: String,
        conversationMappingId: Int
    ): CallReportPayload = apiService.regenerateSummaryForConversationMapping(
        appointmentId,
        language,
        conversationMappingId
    )
}
