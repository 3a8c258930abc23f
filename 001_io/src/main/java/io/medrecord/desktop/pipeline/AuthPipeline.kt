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
    private val sessionStorage: SessionStorage,
) {
    suspend fun completeSession(codeVerifier: String, code: String?, session: String?, rememberMe: Boolean) {
        val tokenPayload = codeVerifier.getTokenOAuthRequestPayload(code)
        val tokenResponse = tokenRepository.createRefreshTokens(tokenPayload)
        SessionManager.accessToken = tokenResponse.accessToken
        SessionManager.refreshToken = tokenResponse.refreshToken
        // This runs only when rememberMe is set and session is non-null. It happens before whoAmI,
        // so the session stays saved even if whoAmI throws.
        if (rememberMe && session != null) sessionStorage.save(SessionData(session, tokenResponse.refreshToken))
        val me = tokenRepository.whoAmI()
        SessionManager.userId = me.id
        // This is reached only if every earlier step succeeds. Any exception above skips it.
        appState.onLoginSuccess()
    }
}
