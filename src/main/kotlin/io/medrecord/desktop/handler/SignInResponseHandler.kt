/*
 * Turns a sign-in response into a SignInResult based on its two-factor status. When 2FA has passed
 * or is disabled, the session is completed right away through AuthPipeline. When TOTP verification
 * is required, the data needed to finish later is returned. TOTP setup is signalled without data.
 * Phone-based and missing statuses are logged and thrown.
 */
package io.medrecord.desktop.handler

import io.medrecord.desktop.helper.LogHelper
import io.medrecord.desktop.model.auth.PendingTotp
import io.medrecord.desktop.model.auth.SignInResult
import io.medrecord.desktop.model.auth.TwoFactorStatus
import io.medrecord.desktop.model.dto.auth.SignInResponsePayload
import io.medrecord.desktop.pipeline.AuthPipeline
import io.medrecord.desktop.util.extractCodeFromUri

class SignInResponseHandler(
    private val authPipeline: AuthPipeline
) {
    suspend fun handle(
        response: SignInResponsePayload,
        codeVerifier: String,
        rememberMe: Boolean
    ): SignInResult =
        when (response.twoFactorStatus) {
            TwoFactorStatus.PASSED,
            TwoFactorStatus.DISABLED -> {
                val code = extractCodeFromUri(response.redirectUri)
                // The session is completed before Success is returned, so a pipeline failure
                // propagates instead of being reported as success.
                authPipeline.completeSession(codeVerifier, code, response.session, rememberMe)
                SignInResult.Success
            }

            TwoFactorStatus.TOTP_VERIFICATION_REQUIRED -> {
                val code = extractCodeFromUri(response.redirectUri)
                // The verifier, code and session are bundled so the TOTP step can complete the
                // session later; a null session throws NullPointerException here.
                SignInResult.RequireTotpVerification(
                    PendingTotp(
                        codeVerifier = codeVerifier,
                        code = code,
                        session = response.session!!,
                        rememberMe = rememberMe
                    )
                )
            }

            TwoFactorStatus.TOTP_SETUP_REQUIRED ->
                SignInResult.RequireTotpSetup
            TwoFactorStatus.PHONE_SETUP_REQUIRED,
            TwoFactorStatus.PHONE_VERIFICATION_REQUIRED -> {
                LogHelper.logAsync("Phone 2FA not supported")
                throw UnsupportedOperationException("Phone 2FA not supported")
            }

            // A missing status is treated as an error, not as a default path.
            null -> {
                LogHelper.logAsync("Unknown 2FA status: ${response.twoFactorStatus}")
                throw IllegalStateException("Unknown 2FA status")
            }
        }
}
