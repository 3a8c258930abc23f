/*
 * Posts a TOTP code verification payload to the authentication endpoint through the injected Ktor
 * client; the function returns nothing from the response.
 */
package io.medrecord.desktop.api

import io.ktor.client.HttpClient
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.medrecord.desktop.model.dto.auth.TotpCodeSessionVerificationRequestPayload

class TwoFaApiService(private val httpClient: HttpClient) {
    suspend fun totpCodeCheck(payload: TotpCodeSessionVerificationRequestPayload) {
        httpClient.post("https://auth.health-portal.example/verification/totp/codecheck") {
            // The payload becomes the request body, encoded by whatever serialization the injected
            // client is configured with.
            setBody(payload)
        }
    }
}
