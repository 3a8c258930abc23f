/*
 * Sends a TOTP code check to TwoFaApiService. The call returns no value, so callers get no result
 * back from it.
 */
package io.medrecord.desktop.repository

import io.medrecord.desktop.api.TwoFaApiService
import io.medrecord.desktop.model.dto.auth.TotpCodeSessionVerificationRequestPayload

class TwoFaRepository(
    private val apiService: TwoFaApiService
) {
    suspend fun totpCodeCheck(payload: TotpCodeSessionVerificationRequestPayload) {
        apiService.totpCodeCheck(payload)
    }
}
