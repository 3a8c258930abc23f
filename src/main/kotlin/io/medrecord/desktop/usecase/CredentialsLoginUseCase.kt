package io.medrecord.desktop.usecase

import io.medrecord.desktop.handler.SignInResponseHandler
import io.medrecord.desktop.model.auth.LoginData
import io.medrecord.desktop.model.auth.SignInResult
import io.medrecord.desktop.model.enums.AuthStatus
import io.medrecord.desktop.repository.SignInRepository
import io.medrecord.desktop.state.SessionData
import io.medrecord.desktop.state.SessionStorage
import io.medrecord.desktop.util.generateRandomState
import io.medrecord.desktop.util.getOAuthSignInPayload

/**
 * Use case for handling email/password authentication.
 * Coordinates the flow: build payload → call repository → delegate to [SignInResponseHandler].
 */
class CredentialsLoginUseCase(
    private val signInRepository: SignInRepository,
    private val signInResponseHandler: SignInResponseHandler,
    private val sessionStorage: SessionStorage,
) {
    /**
     * Authenticates with email/password and returns the mapped [SignInResult].
     */
    suspend fun login(
        data: LoginData,
        rememberMe: Boolean,
    ): SignInResult {
        // The verifier stays local and is passed to the handler later; only the challenge derived
        // from it goes into the request.
        val codeVerifier = generateRandomState()
        val signInPayload = getOAuthSignInPayload(codeVerifier)
        
        // Inject credentials into the payload created by the util
        val requestPayload =
            signInPayload.copy(
                email = data.email,
                password = data.password,
            )

        val response = signInRepository.signInWithPassword(requestPayload)

        // If the response indicates access denied, return an error before attempting further handling
        if (response.status != null &&
            AuthStatus.fromValue(response.status) == AuthStatus.ACCESS_DENIED
        ) {
            // Access denied ends the flow here, so the handler never runs and no session is saved.
            return SignInResult.Error(response.message)
        }

        // The handler gets the same verifier that produced the challenge, so the two must come
        // from one call.
        val result = signInResponseHandler.handle(response, codeVerifier, rememberMe)

        // Persist session on Desktop if remember me is checked and session is present
        if (rememberMe && response.session != null) {
            // Saved only after the handler has run and only when remember me is set; a null
            // session saves nothing even if sign-in succeeded.
            sessionStorage.save(SessionData(response.session, null))
        }

        return result
    }
}
