package io.medrecord.desktop.usecase

import io.medrecord.desktop.config.AppConfig
import io.medrecord.desktop.handler.SignInResponseHandler
import io.medrecord.desktop.model.MicrosoftSignInResponse
import io.medrecord.desktop.model.MicrosoftSignInResult
import io.medrecord.desktop.model.dto.auth.SignInMicrosoftRedirectRequestPayload
import io.medrecord.desktop.oauth.MicrosoftOAuthLauncher
import io.medrecord.desktop.repository.SignInRepository
import io.medrecord.desktop.util.generateRandomState
import io.medrecord.desktop.util.getMicrosoftSignInPayload

/**
 * Drives the Microsoft sign-in: gets the authorization URL from the backend, waits for the browser
 * to return a code, then exchanges that code.
 */
class MicrosoftLoginUseCase(
    private val signInRepository: SignInRepository,
    private val signInResponseHandler: SignInResponseHandler,
    private val launcher: MicrosoftOAuthLauncher,
) {
    suspend fun login(): MicrosoftSignInResult {
        // step 1: Get Authorization URL
        val redirectUri = AppConfig.redirectUri
        val redirectPayload = SignInMicrosoftRedirectRequestPayload(redirectUri)
        val authUrl = signInRepository.fetchMicrosoftRedirectUrl(redirectPayload).redirectUri

        // step 2: Launch System Browser and Wait for Code
        val code = launcher.startLoginFlow(authUrl)

        // step 3: Exchange Code for Token
        val codeVerifier = generateRandomState()

        // The copy replaces code and redirectUri from the default payload, so the exchange uses
        // the same redirect URI that was sent when fetching the authorization URL.
        // The code goes in as authCode, and the callback URI left empty in the default payload is
        // filled with the same redirect URI.
        val signInPayload = getMicrosoftSignInPayload(codeVerifier)
            .copy(
                authCode = code,
                callbackUri = redirectUri,
                redirectUri = redirectUri
            )

        // The when covers both response kinds; a NoUser response never reaches the handler.
        return when(val response = signInRepository.signInWithMicrosoft(signInPayload)) {
            is MicrosoftSignInResponse.NoUser -> MicrosoftSignInResult.NoUser(response.data)
            is MicrosoftSignInResponse.Success -> {
                // Only the Success branch hands the verifier and the true flag to the handler.
                val result = signInResponseHandler.handle(response.data, codeVerifier, true)

                MicrosoftSignInResult.Success(result)
            }
        }
    }
}
