/*
 * Serializable response body carrying a single redirect URI under the serialized key redirect_uri.
 */
package io.medrecord.desktop.model.dto.auth

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class SignInMicrosoftRedirectResponsePayload(
    @SerialName("redirect_uri") val redirectUri: String,
)
