/*
 * Plain holder for shared sign-in request values; client id, redirect URI and response type are
 * required, while code challenge, its method and state may be null.
 */
package io.medrecord.desktop.model.dto.auth

data class SignInCommonRequestPayload(
    val clientId: String,
    val codeChallenge: String?,
    val codeChallengeMethod: String?,
    val redirectUri: String,
    val responseType: String,
    val state: String?,
)
