/*
 * Fetches a single person, or the persons in that user's other network, from the backend through
 * the injected HttpClient and decodes each response body into PersonPayload.
 */
package io.medrecord.desktop.api

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.get
import io.medrecord.desktop.model.dto.PersonPayload

class PersonApiService(
    private val httpClient: HttpClient
) {
    suspend fun getPerson(userId: String): PersonPayload {
        return httpClient.get("https://medsafe-backend.example/person/$userId").body<PersonPayload>()
    }

    suspend fun getClientList(userId: String): List<PersonPayload>? {
        return httpClient.get("https://medsafe-backend.example/person/$userId/network/other").body<List<PersonPayload>?>()
    }

}
