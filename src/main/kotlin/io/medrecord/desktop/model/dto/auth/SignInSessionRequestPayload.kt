/*
 * Carries an OAuth-style authorization request, with an optional PKCE challenge and state, that
 * kotlinx.serialization writes under snake_case JSON keys.
 */
package io.medrecord.desktop.model.dto.auth

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The nullable fields have no defaults, so callers must pass them; whether nulls appear in the
 * output depends on the Json instance's settings.
 */
@Serializable
data class SignInSessionRequestPayload(
  val session: String,
  @SerialName("client_id") val clientId: String,
  @SerialName("code_challenge") val codeChallenge: String?,
  @SerialName("code_challenge_method") val codeChallengeMethod: String?,
  @SerialName("redirect_uri") val redirectUri: String,
  @SerialName("response_type") val responseType: String,
  val state: String?,
)
