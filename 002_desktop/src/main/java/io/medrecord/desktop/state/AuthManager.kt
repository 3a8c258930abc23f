package io.medrecord.desktop.state

import io.medrecord.desktop.handler.AppUpdateHandler
import io.medrecord.desktop.model.auth.LoginStep

class AuthManager(
    private val appState: AppState,
    private val loginFlowState: LoginFlowState,
    val sessionStorage: SessionStorage
) {
    /**
     * Stops the periodic update check and app state before clearing stored session, so nothing
     * keeps running under the old login.
     */
    fun logout() {
        AppUpdateHandler.stopCheckingAppVersionUpdatePeriodically()
        appState.logout()
        loginFlowState.goTo(LoginStep.ChooseOption)
        SessionManager.clearSession()
        sessionStorage.clear()
    }
}
