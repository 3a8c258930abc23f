/*
 * Process-wide mutable holder of the current tokens and user id.
 */
package io.medrecord.desktop.state

object SessionManager {
    var accessToken: String? = null
    var refreshToken: String? = null
    var userId: String? = null

    fun clearSession() {
        accessToken = null
        refreshToken = null
        userId = null
    }

    /**
     * Only the access token decides this; userId is not checked.
     */
    fun isAuthenticated(): Boolean = accessToken != null
}
