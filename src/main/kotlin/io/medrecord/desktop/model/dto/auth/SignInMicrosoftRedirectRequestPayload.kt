/*
 * Serializable request body: a callback URI under the serialized key callback_uri, plus an
 * optional state that defaults to null.
 */
package io.medrecord.desktop.model.dto.auth

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class SignInMicrosoftRedirectRequestPayload(
    @SerialName("callback_uri") val callbackUri: String,
    val state: String? = null,
)
