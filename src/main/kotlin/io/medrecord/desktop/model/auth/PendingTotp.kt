package io.medrecord.desktop.model.auth

/**
 * This class defines the authentication data required for the TOTP code.
 */
data class PendingTotp(
    val codeVerifier: String,
    val code: String?,
    val session: String,
    val rememberMe: Boolean,
)
