package io.medrecord.desktop.usecase

import io.medrecord.desktop.handler.SignInResponseHandler
import io.medrecord.desktop.model.auth.LoginData
import io.medrecord.desktop.model.auth.SignInResult
import io.medrecord.desktop.model.dto.auth.SignInPasswordRequestPayload
import io.medrecord.desktop.repository.SignInRepository
import io.medrecord.desktop.state.SessionData
import io.medrecord.desktop.state.SessionStorage
import io.medrecord.desktop.util.generateRandomState
import io.medrecord.desktop.util.getOAuthSignInPayload

class CredentialsLoginUseCase(
    private val signInRepository: SignInRepository,
    private val signInResponseHandler: SignInResponseHandler,
    private val sessionStorage: SessionStorage
) {

    suspend fun login(data: LoginData, rememberMe: Boolean): SignInResult? {

        // The same verifier must reach the response handler, so it is generated once per call.
        val codeVerifier = generateRandomState()
        val requestPayload: SignInPasswordRequestPayload = getOAuthSignInPayload(codeVerifier).copy(
            email = data.email,
            password = data.password
        )

        val signInPayload = signInRepository.signInWithPassword(requestPayload)
        // Unlike auto-login, the handler runs before the session is saved.
        val result = signInResponseHandler.handle(signInPayload, codeVerifier, rememberMe)

        // The session is persisted only when the user asked to be remembered and the response has
        // a session.
        if (rememberMe) {
            signInPayload.session?.let {
                sessionStorage.save(SessionData(it, null))
            }
        }

        return result
    }
}
