/*
 * Wraps the auth manager's suspending logout so callers trigger it through perform().
 */
package io.medrecord.desktop.ui.components.navbar

import io.medrecord.desktop.state.AuthManager

class ProfileLogoutAction(private val authManager: AuthManager) {
    suspend fun perform() {
        authManager.logout()
    }
}
