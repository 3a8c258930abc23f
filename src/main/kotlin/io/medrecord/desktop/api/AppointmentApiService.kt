/*
 * Wraps the appointment, call-report, managed-person and transcription endpoints as suspend
 * functions over one Ktor HttpClient that the caller supplies. Each method builds a request
 * against a fixed absolute URL and passes identifiers as query parameters or as a request body.
 * Where a method returns something, it decodes the response into the matching DTO. Speech
 * recognition is the exception: it goes through AzureHttpClient with a host chosen by region. The
 * only state is the injected client, so the calls need no fixed order.
 */
package io.medrecord.desktop.api

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.delete
import io.ktor.client.request.get
import io.ktor.client.request.patch
import io.ktor.client.request.post
import io.ktor.client.request.put
import io.ktor.client.request.forms.MultiPartFormDataContent
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.content.PartData
import io.medrecord.desktop.model.dto.BaseResponseDataPayload
import io.medrecord.desktop.model.dto.CreateManagedPerson
import io.medrecord.desktop.model.dto.ManagedPerson
import io.medrecord.desktop.model.dto.appointment.AppointmentPayload
import io.medrecord.desktop.model.dto.appointment.AppointmentResponsePayload
import io.medrecord.desktop.model.dto.appointment.AppointmentUpdateParticipantsPayload
import io.medrecord.desktop.model.dto.appointment.CreateAppointmentPayload
import io.medrecord.desktop.model.dto.callReport.CallReportPayload
import io.medrecord.desktop.model.event.summary.Summary
import io.medrecord.desktop.network.AzureHttpClient
import java.time.OffsetDateTime

/**
 * Any authentication and body serialization come from how the injected client was configured,
 * since the methods here only set URLs, parameters and bodies.
 */
class AppointmentApiService(private val httpClient: HttpClient) {

    @Deprecated("Replace with paginated endpoint when backend supports it")
    suspend fun getAllAppointments(): List<AppointmentPayload> {
        return httpClient.get("https://appointments-api.example/api/appointment/all")
            .body()
    }

    /**
     * The Boolean goes out as the text true or false, and both levels of the result type are
     * nullable.
     */
    suspend fun getAppointment(appointmentId: String, language: String, isAudio: Boolean): BaseResponseDataPayload<AppointmentResponsePayload?>? {
        return httpClient.get("https://appointments-api.example/api/appointment") {
            url {
                parameters.append("appointmentId", appointmentId)
                parameters.append("lang", language)
                parameters.append("isAudio", isAudio.toString())
            }
        }.body()
    }

    /**
     * This request always sends isAudio as false, so callers cannot ask for the audio variant
     * through it.
     */
    suspend fun fetchConsultationSummary(appointmentId: String): Summary {
        return httpClient.get("https://appointments-api.example/api/callreport/summary") {
            url {
                parameters.append("appointmentId", appointmentId)
                parameters.append("isAudio", "false")
            }
        }.body<Summary>()
    }

    suspend fun deleteAppointment(appointmentId: String) {
        httpClient.delete("https://appointments-api.example/api/appointment/$appointmentId")
    }

    /**
     * The raw body is read as text and double quotes are trimmed from both ends only. For example,
     * a reply of "abc" in quotes returns abc, and quotes inside the id are kept.
     */
    suspend fun createAppointment(createAppointmentPayload: CreateAppointmentPayload): String {
        return httpClient.post("https://appointments-api.example/api/appointment") {
            setBody(createAppointmentPayload)
        }.body<String>().trim('"')
    }

    suspend fun createNewClient(createManagedPerson: CreateManagedPerson): ManagedPerson {
        return httpClient.post("https://persons-api.example/person/managed") {
            setBody(createManagedPerson)
        }.body()
    }

    /**
     * The caller builds the multipart parts, and the response body is never read or returned.
     */
    suspend fun uploadAudio(formData: List<PartData>) {
        httpClient.post("https://appointments-api.example/api/transcript/upload-audio") {
            setBody(MultiPartFormDataContent(formData))
        }
    }

    /**
     * The region becomes the host's first label, so region westeurope targets
     * westeurope.stt.speech.microsoft.com, and the language rides in the query string.
     */
    suspend fun recognizeSpeech(audioBytes: ByteArray, azureToken: String, region: String, language: String): String {
        val url =
            "https://$region.stt.speech.microsoft.com/speech/recognition/conversation/cognitiveservices/v1?language=$language"
        return AzureHttpClient.postAudio(url, audioBytes, azureToken)
    }

    suspend fun regenerateSummaryForConversationMapping(
        appointmentId: String,
        language: String,
        conversationMappingId: Int
    ): CallReportPayload {
        // Regeneration is issued as a GET; the integer mapping id is sent as decimal text, and
        // isAudio is fixed to false.
        return httpClient.get("https://appointments-api.example/api/callreport/regenerate") {
            url {
                parameters.append("appointmentId", appointmentId)
                parameters.append("language", language)
                parameters.append("conversationMappingId", conversationMappingId.toString())
                parameters.append("isAudio", "false")
            }
        }.body()
    }

    suspend fun assignClientToAppointment(appointmentId: String, clientId: String, meetingIssue: String) {
        httpClient.patch("https://appointments-api.example/api/appointment/update-patient") {
            url {
                parameters.append("appointmentId", appointmentId)
                // The client id is sent under the parameter name patientId, which is the name the
                // endpoint reads.
                parameters.append("patientId", clientId)
                parameters.append("meetingIssue", meetingIssue)
            }
        }.body<Unit>()
    }

    /**
     * The integer status is sent as decimal text; this method attaches no meaning to the numbers.
     */
    suspend fun updateAppointmentStatus(appointmentId: String, status: Int, endTime: OffsetDateTime? = null) {
        httpClient.patch("https://appointments-api.example/api/appointment/update-status") {
            url {
                parameters.append("appointmentId", appointmentId)
                parameters.append("status", status.toString())
                // The endTime parameter is added only when one is given, written in ISO-8601 form
                // with its offset, so omitting it leaves the end time out of the request entirely.
                if (endTime != null) {
                    parameters.append("endTime", endTime.toString())
                }
            }
        }
    }

    suspend fun updateNumberOfParticipants(
        appointmentId: String,
        numberOfParticipants: Int
    ): BaseResponseDataPayload<List<String>> {
        return httpClient.put("https://appointments-api.example/api/appointment/update-participants") {
            // This is the only method that sets a JSON content type explicitly before attaching
            // its body.
            contentType(ContentType.Application.Json)
            setBody(
                AppointmentUpdateParticipantsPayload(
                    appointmentId = appointmentId,
                    numberOfParticipants = numberOfParticipants,
                )
            )
        }.body<BaseResponseDataPayload<List<String>>>()
    }
}
