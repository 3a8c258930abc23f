/*
 * Makes three calls to the authorization and consultation services over one injected Ktor
 * HttpClient: a form POST that exchanges OAuth grant data for tokens, and two GETs that return the
 * current user and a token string from the speech-to-text endpoint. Each method builds its
 * request, sends it once and decodes the body into its return type, so any headers and decoding
 * come from how the client is set up.
 */
package io.medrecord.desktop.api

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.forms.submitForm
import io.ktor.client.request.url
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.HttpStatement
import io.ktor.http.HttpMethod
import io.ktor.http.Parameters
import io.medrecord.desktop.model.dto.UserResponsePayload
import io.medrecord.desktop.model.dto.auth.TokenOAuthRequestPayload
import io.medrecord.desktop.model.dto.auth.TokenResponsePayload

class TokenApiService(private val httpClient: HttpClient) {

    /**
     * All seven OAuth fields are appended on every call, so one form shape serves whichever
     * grant_type the payload names; submitForm sends them URL-encoded in a POST body.
     */
    suspend fun createRefreshTokens(payload: TokenOAuthRequestPayload): TokenResponsePayload {
        // Missing payload fields are sent as empty form values
        val params = Parameters.build {
            append("grant_type", payload.grantType ?: "")
            append("client_id", payload.clientId ?: "")
            append("client_secret", payload.clientSecret ?: "")
            append("code", payload.code ?: "")
            append("redirect_uri", payload.redirectUri ?: "")
            append("code_verifier", payload.codeVerifier ?: "")
            append("refresh_token", payload.refreshToken ?: "")
        }

        val response: HttpResponse = httpClient.submitForm(
            url = "https://auth.clinic-portal.example/oauth/token",
            formParameters = params
        )

        return response.body()
    }

    suspend fun whoAmI(): UserResponsePayload {
        val builder = HttpRequestBuilder().apply {
            url("https://auth.clinic-portal.example/token/whoami")
            method = HttpMethod.Get
        }
        // Calling execute() without a block reads the whole response into memory, so body() can
        // still decode it after the call returns.
        val statement = HttpStatement(builder, httpClient)
        val response: HttpResponse = statement.execute()
        return response.body()
    }

    /**
     * Uses the same GET steps as whoAmI against the consultation service, decoding the body as a
     * nullable String.
     */
    suspend fun fetchAzureToken(): String? {
        val builder = HttpRequestBuilder().apply {
            url("https://consultation-service.clinic-portal.example/api/SpeechToText")
            method = HttpMethod.Get
        }
        val statement = HttpStatement(builder, httpClient)
        val response: HttpResponse = statement.execute()
        return response.body()
    }

}
