/*
 * Gathers the sign-in calls on SignInApiService: password, session and the Microsoft flow. Each is
 * a suspend call that returns the service's result unchanged.
 */
package io.medrecord.desktop.repository

import io.medrecord.desktop.api.SignInApiService
import io.medrecord.desktop.model.MicrosoftSignInResponse
import io.medrecord.desktop.model.dto.auth.SignInMicrosoftRedirectRequestPayload
import io.medrecord.desktop.model.dto.auth.SignInMicrosoftRedirectResponsePayload
import io.medrecord.desktop.model.dto.auth.SignInMicrosoftRequestPayload
import io.medrecord.desktop.model.dto.auth.SignInPasswordRequestPayload
import io.medrecord.desktop.model.dto.auth.SignInResponsePayload
import io.medrecord.desktop.model.dto.auth.SignInSessionRequestPayload

class SignInRepository(
    private val apiService: SignInApiService
) {

    suspend fun signInWithPassword(
        payload: SignInPasswordRequestPayload,
    ): SignInResponsePayload {
        return apiService.signInWithPassword(payload)
    }

    suspend fun signInWithSession(
        payload: SignInSessionRequestPayload
    ): SignInResponsePayload {
        return apiService.signInWithSession(payload)
    }

    /**
     * Calls the service's redirectToMicrosoft. Only the method name differs here; the payload and
     * result pass straight through.
     */
    suspend fun fetchMicrosoftRedirectUrl(payload: SignInMicrosoftRedirectRequestPayload): SignInMicrosoftRedirectResponsePayload {
        return apiService.redirectToMicrosoft(payload)
    }

    /**
     * Returns MicrosoftSignInResponse, a different type from the SignInResponsePayload returned by
     * the password and session sign-ins.
     */
    suspend fun signInWithMicrosoft(payload: SignInMicrosoftRequestPayload): MicrosoftSignInResponse {
        return apiService.signInWithMicrosoft(payload)
    }
}
