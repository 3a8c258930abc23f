/*
 * Holds an email-and-password sign-in request body whose snake_case JSON keys map onto these
 * camelCase properties.
 */
package io.medrecord.desktop.model.dto.auth

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Null codeChallenge, codeChallengeMethod or state is written as JSON null unless the Json
 * instance sets explicitNulls to false.
 */
@Serializable
data class SignInPasswordRequestPayload(
    val email: String,
    val password: String,
    @SerialName("client_id") val clientId: String,
    @SerialName("code_challenge") val codeChallenge: String?,
    @SerialName("code_challenge_method") val codeChallengeMethod: String?,
    @SerialName("redirect_uri") val redirectUri: String,
    @SerialName("response_type") val responseType: String,
    val state: String?
)
