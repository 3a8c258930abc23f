/*
 * Carries OAuth token-request fields, each nullable, as one kotlinx-serializable value.
 */
package io.medrecord.desktop.model.dto.auth

import kotlinx.serialization.Serializable

/**
 * No field has a default, so every argument must be passed, even if null.
 */
@Serializable
data class TokenOAuthRequestPayload(
    val grantType: String?,
    val clientId: String?,
    val clientSecret: String?,
    val code: String?,
    val redirectUri: String?,
    val codeVerifier: String?,
    val refreshToken: String?
)
