/*
 * Trades an authorization code and verifier for tokens, stores them and the user's id in
 * SessionManager, and then calls appState.onLoginSuccess. Steps run in order, so an exception from
 * any call skips everything after it, including onLoginSuccess.
 */
package io.medrecord.desktop.pipeline

import io.medrecord.desktop.repository.TokenRepository
import io.medrecord.desktop.state.AppState
import io.medrecord.desktop.state.SessionData
import io.medrecord.desktop.state.SessionManager
import io.medrecord.desktop.state.SessionStorage
import io.medrecord.desktop.util.getTokenOAuthRequestPayload

class AuthPipeline(
    private val appState: AppState,
    private val tokenRepository: TokenRepository,
    private val sessionStorage: SessionStorage
) {

    suspend fun completeSession(codeVerifier: String, code: String?, session: String?, rememberMe: Boolean) {
        val tokenOAuthRequestPayload =
            getTokenOAuthRequestPayload(codeVerifier, code)
        val tokenPayload = tokenRepository.createRefreshTokens(tokenOAuthRequestPayload)
        SessionManager.accessToken = tokenPayload.accessToken
        SessionManager.refreshToken = tokenPayload.refreshToken

        // Only the refresh token is persisted, and only when rememberMe is set and a session is
        // given.
        if (rememberMe && session != null) {
            sessionStorage.save(SessionData(session, tokenPayload.refreshToken))
        }

        val userResponse = tokenRepository.whoAmI()
        SessionManager.userId = userResponse.id
        appState.onLoginSuccess()
    }
}
