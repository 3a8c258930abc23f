package io.medrecord.desktop.model.dto.auth

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Tokens returned by the OAuth token endpoint, for both the code exchange and the refresh grant.
 */
@Serializable
data class TokenResponsePayload(
    @SerialName("access_token") val accessToken: String? = null,
    @SerialName("refresh_token") val refreshToken: String? = null,
)
