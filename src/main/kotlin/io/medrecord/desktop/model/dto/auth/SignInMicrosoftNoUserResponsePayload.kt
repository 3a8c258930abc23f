/*
 * Decodes a Microsoft sign-in response with kotlinx.serialization; every field defaults to null,
 * so missing keys still decode.
 */
package io.medrecord.desktop.model.dto.auth

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * SerialName maps the snake_case keys microsoft_user_id and display_name, while email and token
 * match their property names.
 */
@Serializable
data class SignInMicrosoftNoUserResponsePayload(
    @SerialName("microsoft_user_id") val microsoftUserId: String? = null,
    val email: String? = null,
    val token: String? = null,
    @SerialName("display_name") val displayName: String? = null,
)
