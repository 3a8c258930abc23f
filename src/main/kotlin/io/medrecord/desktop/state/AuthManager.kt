package io.medrecord.desktop.state

import io.medrecord.desktop.handler.AppUpdateHandler
import io.medrecord.desktop.model.auth.LoginStep

class AuthManager(
    private val appState: AppState,
    private val loginFlowState: LoginFlowState,
    val sessionStorage: SessionStorage,
) {
    /**
     * Periodic update checks stop first, before the app state and stored session are cleared.
     */
    suspend fun logout() {
        AppUpdateHandler.stopCheckingAppVersionUpdatePeriodically()
        // clear AppState
        appState.logout()

        // reset login flow back to the option chooser
        loginFlowState.goTo(LoginStep.ChooseOption)

        // clear SessionManager + stored session
        SessionManager.clearSession()
        // The persisted session is cleared last, after the in-memory session is reset.
        sessionStorage.clear()
    }
}
