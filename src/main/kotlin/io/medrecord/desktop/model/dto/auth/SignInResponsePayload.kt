package io.medrecord.desktop.model.dto.auth

import io.medrecord.desktop.model.auth.TwoFactorStatus
import kotlinx.serialization.Serializable

// Raw API/JSON sign-in payload.
@Serializable
data class SignInResponsePayload(
    val redirectUri: String? = null,
    val session: String? = null,
    val twoFactorStatus: TwoFactorStatus? = null,
    val status: String? = null,
    val message: String? = null,
)
