/*
 * Serializable record pairing a session string with an optional refresh token.
 */
package io.medrecord.desktop.state

import kotlinx.serialization.Serializable

@Serializable
data class SessionData(
    val session: String,
    val refreshToken: String?
)
