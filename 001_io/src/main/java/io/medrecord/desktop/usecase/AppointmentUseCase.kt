package io.medrecord.desktop.usecase

import io.ktor.client.request.forms.formData
import io.ktor.http.Headers
import io.ktor.http.HttpHeaders
import io.medrecord.desktop.model.dto.BaseResponseDataPayload
import io.medrecord.desktop.model.dto.CreateManagedPerson
import io.medrecord.desktop.model.dto.ManagedPerson
import io.medrecord.desktop.model.dto.appointment.AppointmentPayload
import io.medrecord.desktop.model.dto.appointment.AppointmentResponsePayload
import io.medrecord.desktop.model.dto.appointment.CreateAppointmentPayload
import io.medrecord.desktop.model.dto.callReport.CallReportPayload
import io.medrecord.desktop.model.event.summary.Summary
import io.medrecord.desktop.repository.AppointmentRepository
import io.medrecord.desktop.state.SessionManager

import java.util.UUID

/**
 * Thin layer over AppointmentRepository; only the two read methods check for a logged-in user.
 */
class AppointmentUseCase(
    private val appointmentRepository: AppointmentRepository
) {

    /**
     * Returns null when no user id is in the session, so callers cannot tell "not logged in" from
     * a null repository result.
     */
    suspend fun getAllAppointments(): List<AppointmentPayload>? {
        val userId = SessionManager.getUserId()
        return if (userId != null) {
            appointmentRepository.getAllAppointments()
        } else {
           null
        }
    }

    /**
     * Same session check as getAllAppointments; null means either no user or a null repository
     * response.
     */
    suspend fun getAppointment(appointmentId:String,language:String,isAudio:Boolean): BaseResponseDataPayload<AppointmentResponsePayload>?{
        val userId = SessionManager.getUserId()
        return if (userId != null){
            appointmentRepository.getAppointment(appointmentId,language,isAudio)
        }else {
            null
        }

    }


    /**
     * Unlike the list and detail reads, this and the following calls do not check the session
     * before reaching the repository.
     */
    suspend fun fetchConsultationSummary(appointmentId: String): Summary? {
         return appointmentRepository.fetchConsultationSummary(appointmentId)
    }

    suspend fun deleteAppointment(appointmentId: String) {
       appointmentRepository.deleteAppointment(appointmentId)
    }

    suspend fun createAppointment(createAppointmentPayload: CreateAppointmentPayload): String? {


        return appointmentRepository.createAppointment(createAppointmentPayload )
    }

    suspend fun createNewClient(managedPerson: CreateManagedPerson): ManagedPerson? {
        return appointmentRepository.createNewClient(managedPerson)
    }

    /**
     * The audio is always sent as "recording.wav" with type audio/wav, whatever the bytes contain;
     * the appointment id travels as a form field next to the file part.
     */
    suspend fun uploadAudio(appointmentId: UUID,blobBytes: ByteArray) {
        val audioFileName = "recording.wav"
        val formData = formData {
            append("appointmentId", appointmentId.toString())
            append("audio", blobBytes, Headers.build {
                append(HttpHeaders.ContentType, "audio/wav")
                // The filename sits in Content-Disposition so the server sees this part as a file
                // upload rather than a plain field.
                append(HttpHeaders.ContentDisposition, "filename=\"$audioFileName\"")
            })
        }
        appointmentRepository.uploadAudio(formData)
    }

    suspend fun recognizeSpeech(audioBytes: ByteArray,subscriptionKey:String,region:String,language: String): String? {
        return appointmentRepository.recognizeSpeech(audioBytes, subscriptionKey, region, language)
    }

    suspend fun regenerateSummaryForConversationMapping(appointmentId: String,language: String,conversationMappingId:Int): CallReportPayload? {
        return appointmentRepository.regenerateSummaryForConversationMapping(appointmentId,language,conversationMappingId)
    }

}
