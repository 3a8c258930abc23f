/*
 * Maps an error message to a KnownError by substring matching: recognized phrases become
 * UserFacing with a label key, and any other text is kept as DeveloperOnly.
 */
package io.medrecord.desktop.util

import io.medrecord.desktop.model.error.KnownError

fun parseKnownError(message: String?): KnownError? {
    // Null, empty or whitespace-only messages yield null rather than DeveloperOnly.
    if (message.isNullOrBlank()) return null
    // Branches are tried top to bottom and the first case-sensitive substring match wins.
    return when {
        message.contains(
            "Too many failed sign-in",
        ) -> KnownError.UserFacing("error.login.too.many.requests")

        message.contains(
            "Invalid username/password",
        ) -> KnownError.UserFacing("error.login.invalid.username.password")

        // An expired authorization code and an invalid or expired access token both map to
        // error.login.token.expired.
        message.contains("Authorization code is expired") -> KnownError.UserFacing("error.login.token.expired")

        message.contains(
            "Access token is invalid or expired",
        ) -> KnownError.UserFacing("error.login.token.expired")

        message.contains(
            "is not active",
        ) -> KnownError.UserFacing("error.login.user.inactive")

        message.contains(
            "Maximum number of TOTP/Recovery code check attempts is reached",
        ) -> KnownError.UserFacing("error.totp.limit.reached")

        message.contains(
            "Verification code is wrong or TOTP is not set for user",
        ) -> KnownError.UserFacing("error.totp.verification.incorrect")

        else -> KnownError.DeveloperOnly(message)
    }
}
