/*
 * Checks parseKnownError's mapping from server message text to KnownError. Each listed message
 * becomes UserFacing with its label key, and other non-blank text stays DeveloperOnly with the
 * message kept. Blank text gives null.
 */
package io.medrecord.desktop.util

import io.medrecord.desktop.model.error.KnownError
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull

class ErrorParserTest {
    @Test
    fun eachKnownServerMessageMapsToItsLabelAndOthersStayWithTheDeveloper() {
        // Two different messages share the expired-token key, and the inactive-user message
        // carries an email in its middle.
        mapOf(
            "Too many failed sign-in attempts, try again in 5 minutes" to "error.login.too.many.requests",
            "Invalid username/password" to "error.login.invalid.username.password",
            "Authorization code is expired" to "error.login.token.expired",
            "Access token is invalid or expired" to "error.login.token.expired",
            "User anna@clinic.example is not active" to "error.login.user.inactive",
            "Maximum number of TOTP/Recovery code check attempts is reached" to "error.totp.limit.reached",
            "Verification code is wrong or TOTP is not set for user" to "error.totp.verification.incorrect",
        ).forEach { (message, key) -> assertEquals(KnownError.UserFacing(key), parseKnownError(message), message) }

        // handleException logs these and shows the caller's fallback only for a missing message
        // (see handler/ApiErrorHandlerTest).
        assertEquals(KnownError.DeveloperOnly("Tenant is being migrated"), parseKnownError("Tenant is being migrated"))
        // A whitespace-only message counts as missing and yields null, not DeveloperOnly.
        assertNull(parseKnownError(" "))
    }
}
