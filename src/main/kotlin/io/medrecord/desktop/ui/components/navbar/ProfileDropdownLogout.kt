/*
 * Suspends on AuthManager.logout(), so callers must run it inside a coroutine.
 */
package io.medrecord.desktop.ui.components.navbar

import io.medrecord.desktop.state.AuthManager

suspend fun logoutFromProfileDropdown(authManager: AuthManager) {
    authManager.logout()
}
