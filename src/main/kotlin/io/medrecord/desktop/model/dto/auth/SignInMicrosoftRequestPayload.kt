/*
 * Describes the body of a sign-in request that carries a Microsoft authorization code, serialized
 * with kotlinx.serialization so most properties map to snake_case JSON keys.
 */
package io.medrecord.desktop.model.dto.auth

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * languageCode and state have no SerialName, so they keep their Kotlin names as keys; only
 * languageCode has a default, so callers must pass the nullable challenge fields and state
 * explicitly.
 */
@Serializable
data class SignInMicrosoftRequestPayload(
    val languageCode: String? = null,
    @SerialName("auth_code") val authCode: String,
    @SerialName("callback_uri") val callbackUri: String,
    @SerialName("client_id") val clientId: String,
    @SerialName("response_type") val responseType: String,
    @SerialName("redirect_uri") val redirectUri: String,
    @SerialName("code_challenge") val codeChallenge: String?,
    @SerialName("code_challenge_method") val codeChallengeMethod: String?,
    val state: String?,
)
