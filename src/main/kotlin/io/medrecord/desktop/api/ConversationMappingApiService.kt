/*
 * Calls the consultation service's conversation-mapping endpoints through the supplied Ktor
 * HttpClient. Three GET lookups build their URL by appending query parameters to fixed endpoint
 * strings, and one PATCH sends a JSON body that assigns a mapping to an appointment. Each call
 * decodes the response with body() into its declared return type, which needs the client to have
 * content negotiation set up for these payload types.
 */
package io.medrecord.desktop.api

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.get
import io.ktor.client.request.patch
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.medrecord.desktop.model.dto.BaseResponseDataPayload
import io.medrecord.desktop.model.dto.conversationMapping.AssignConversationMappingRequestPayload
import io.medrecord.desktop.model.dto.conversationMapping.ConversationMappingPayload

private const val GET_CONVERSATION_MAPPING_LIST_ENDPOINT =
    "https://consultation-service.example/api/conversationMapping"
private const val GET_CONVERSATION_MAPPING_LIST_BY_APPOINTMENT_ENDPOINT =
    "https://consultation-service.example/api/conversationMapping/appointment"
private const val GET_CONVERSATION_MAPPING_BY_ID_ENDPOINT =
    "https://consultation-service.example/api/conversationMapping/by-id"
private const val ASSIGN_CONVERSATION_MAPPING_ENDPOINT =
    "https://consultation-service.example/api/appointment/assign-conversation-mapping"

class ConversationMappingApiService(
    private val httpClient: HttpClient
) {
    suspend fun getConversationMappingList(
        language: String
    ): List<ConversationMappingPayload> {
        val response = httpClient.get {
            // The first query parameter starts with '?' and each later one with '&'; values are
            // inserted as raw text, for example ?language=en.
            url(GET_CONVERSATION_MAPPING_LIST_ENDPOINT.plus("?language=$language"))
        }
        return response.body()
    }

    suspend fun getConversationMappingsByAppointment(
        language: String,
        appointmentId: String
    ): List<ConversationMappingPayload> {
        val response = httpClient.get {
            url(
                GET_CONVERSATION_MAPPING_LIST_BY_APPOINTMENT_ENDPOINT
                    .plus("?language=$language")
                    .plus("&appointmentId=$appointmentId")
            )
        }
        return response.body()
    }

    /**
     * A null id still goes into the URL, because Kotlin's string template renders null as the text
     * "null", giving &id=null.
     */
    suspend fun getConversationMappingById(
        id: Int?,
        language: String,
        includeSteps: Boolean
    ): ConversationMappingPayload {
        val response = httpClient.get {
            url(
                GET_CONVERSATION_MAPPING_BY_ID_ENDPOINT
                    .plus("?language=$language")
                    .plus("&id=$id")
                    .plus("&includeSteps=$includeSteps")
            )
        }
        return response.body()
    }

    suspend fun assignConversationMapping(
        appointmentId: String,
        conversationMappingId: Int
    ): BaseResponseDataPayload<ConversationMappingPayload> {
        // The PATCH body is the serialized request object, sent with a JSON content type.
        val response = httpClient.patch {
            url(ASSIGN_CONVERSATION_MAPPING_ENDPOINT)
            contentType(ContentType.Application.Json)
            setBody(AssignConversationMappingRequestPayload(appointmentId, conversationMappingId))
        }
        // Unlike the GET calls, this result comes wrapped in BaseResponseDataPayload.
        return response.body()
    }
}
