/*
 * Wraps the sign-in endpoints of one auth host as suspend calls on a shared HttpClient. Each
 * method POSTs its payload as the request body and reads the response body into a typed payload.
 * The Microsoft flow uses two endpoints, a redirect call and a sign-in call, and only the sign-in
 * call inspects the status to pick a result variant.
 */
package io.medrecord.desktop.api

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.HttpStatusCode
import io.medrecord.desktop.model.MicrosoftSignInResponse
import io.medrecord.desktop.model.UnexpectedResponseException
import io.medrecord.desktop.model.dto.auth.SignInMicrosoftRedirectRequestPayload
import io.medrecord.desktop.model.dto.auth.SignInMicrosoftRedirectResponsePayload
import io.medrecord.desktop.model.dto.auth.SignInMicrosoftRequestPayload
import io.medrecord.desktop.model.dto.auth.SignInPasswordRequestPayload
import io.medrecord.desktop.model.dto.auth.SignInResponsePayload
import io.medrecord.desktop.model.dto.auth.SignInSessionRequestPayload

class SignInApiService(
    private val httpClient: HttpClient,
) {

    /**
     * No status check is made here, so the response body is read directly as
     * SignInResponsePayload.
     */
    suspend fun signInWithPassword(payload: SignInPasswordRequestPayload): SignInResponsePayload {
        return httpClient.post("https://auth.clinic-portal.example/signin/password") {
            setBody(payload)
        }.body()
    }

    /**
     * Same request shape as password sign-in, differing only in endpoint and payload type.
     */
    suspend fun signInWithSession(payload: SignInSessionRequestPayload): SignInResponsePayload {
        return httpClient.post("https://auth.clinic-portal.example/signin/session") {
            setBody(payload)
        }.body()
    }

    /**
     * The redirect response payload is returned unchanged for the caller to act on.
     */
    suspend fun redirectToMicrosoft(payload: SignInMicrosoftRedirectRequestPayload): SignInMicrosoftRedirectResponsePayload {
        return httpClient.post("https://auth.clinic-portal.example/signin/microsoft-redirect") {
            setBody(payload)
        }.body()
    }

    // 202 Accepted means the Microsoft account has no linked user yet; 200 OK is a completed sign-in.
    suspend fun signInWithMicrosoft(payload: SignInMicrosoftRequestPayload): MicrosoftSignInResponse {
        val response = httpClient.post("https://auth.clinic-portal.example/signin/microsoft") {
            setBody(payload)
        }

        // The body's target type comes from each variant's constructor, so a 202 is read into the
        // NoUser type. Any other status, including error codes, throws UnexpectedResponseException
        // naming that status.
        return when (response.status) {
            HttpStatusCode.Accepted -> MicrosoftSignInResponse.NoUser(response.body())
            HttpStatusCode.OK -> MicrosoftSignInResponse.Success(response.body())
            else -> throw UnexpectedResponseException("Unexpected status: ${response.status}")
        }
    }
}
