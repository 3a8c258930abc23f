package io.medrecord.desktop.model.dto.auth

import kotlinx.serialization.Serializable

/** The TOTP code the user typed, with the sign-in session it completes. */
@Serializable
data class TotpCodeSessionVerificationRequestPayload(
    val code: String,
    val session: String,
)
