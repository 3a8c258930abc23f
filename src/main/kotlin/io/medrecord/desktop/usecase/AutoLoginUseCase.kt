/*
 * Signs in again from an existing session token. A fresh code verifier goes into the request
 * payload, the repository exchanges the payload, any returned session is saved, and the handler
 * turns the response into a result.
 */
package io.medrecord.desktop.usecase

import io.medrecord.desktop.handler.SignInResponseHandler
import io.medrecord.desktop.model.auth.SignInResult
import io.medrecord.desktop.model.dto.auth.SignInSessionRequestPayload
import io.medrecord.desktop.repository.SignInRepository
import io.medrecord.desktop.state.SessionData
import io.medrecord.desktop.state.SessionStorage
import io.medrecord.desktop.util.generateRandomState
import io.medrecord.desktop.util.getSessionSignInPayload

class AutoLoginUseCase(
    private val signInRepository: SignInRepository,
    private val signInResponseHandler: SignInResponseHandler,
    private val sessionStorage: SessionStorage
) {

    suspend fun login(sessionToken: String): SignInResult? {

        // The handler checks the response against this same verifier, so both steps must use this
        // one value.
        val codeVerifier = generateRandomState()
        val requestPayload: SignInSessionRequestPayload = getSessionSignInPayload(codeVerifier).copy(
            session = sessionToken,
        )

        val signInPayload = signInRepository.signInWithSession(requestPayload)
        // Storage is written only when the response carries a session, and otherwise it is not
        // touched.
        signInPayload.session?.let {
            sessionStorage.save(SessionData(it, null))
        }

        return signInResponseHandler.handle(signInPayload, codeVerifier, true)
    }
}
