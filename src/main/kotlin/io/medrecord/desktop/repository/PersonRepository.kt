/*
 * Delegates person lookups by user id to PersonApiService.
 */
package io.medrecord.desktop.repository

import io.medrecord.desktop.api.PersonApiService
import io.medrecord.desktop.model.dto.PersonPayload

class PersonRepository(
    private val apiService: PersonApiService
) {

    suspend fun getPerson(userId: String): PersonPayload {
        return apiService.getPerson(userId)
    }

    /**
     * The client list may be null, and that null reaches callers directly.
     */
    suspend fun getClientList(userId: String): List<PersonPayload>? {
        return apiService.getClientList(userId)
    }
}
