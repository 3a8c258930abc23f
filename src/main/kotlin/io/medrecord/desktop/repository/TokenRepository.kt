/*
 * Passes token requests to TokenApiService: creating refresh tokens from an OAuth payload,
 * fetching the current user and fetching an Azure token.
 */
package io.medrecord.desktop.repository

import io.medrecord.desktop.api.TokenApiService
import io.medrecord.desktop.model.dto.UserResponsePayload
import io.medrecord.desktop.model.dto.auth.TokenOAuthRequestPayload
import io.medrecord.desktop.model.dto.auth.TokenResponsePayload

class TokenRepository(
    private val apiService: TokenApiService
) {
    suspend fun createRefreshTokens(payload: TokenOAuthRequestPayload): TokenResponsePayload {
        return apiService.createRefreshTokens(payload)
    }

    suspend fun whoAmI(): UserResponsePayload {
        return apiService.whoAmI()
    }

    /**
     * The result may be null, and callers must handle that case.
     */
    suspend fun fetchAzureToken(): String? = apiService.fetchAzureToken()
}
