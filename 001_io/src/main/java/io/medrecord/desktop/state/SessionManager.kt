package io.medrecord.desktop.state

object SessionManager {
    var accessToken: String? = null
    var refreshToken: String? = null
    var userId: String? = null

    // Function forms of the properties above for callers that use them; the JVM names differ
    // from the property accessors.
    @JvmName("accessTokenValue")
    fun getAccessToken(): String? = accessToken

    @JvmName("userIdValue")
    fun getUserId(): String? = userId

    @JvmName("assignRefreshToken")
    fun setRefreshToken(refreshToken: String?) {
        this.refreshToken = refreshToken
    }

    fun clearSession() {
        accessToken = null
        refreshToken = null
        userId = null
    }

    /**
     * Only the access token counts; a refresh token or user id alone is not authenticated.
     */
    fun isAuthenticated(): Boolean = accessToken != null
}
