package io.medrecord.desktop.handler

import io.medrecord.desktop.helper.LogHelper
import io.medrecord.desktop.model.auth.PendingTotp
import io.medrecord.desktop.model.auth.SignInResult
import io.medrecord.desktop.model.auth.TwoFactorStatus
import io.medrecord.desktop.model.dto.auth.SignInResponsePayload
import io.medrecord.desktop.pipeline.AuthPipeline
import io.medrecord.desktop.util.extractCodeFromUri

class SignInResponseHandler(
    private val authPipeline: AuthPipeline,
) {
    suspend fun handle(
        response: SignInResponsePayload,
        codeVerifier: String,
        rememberMe: Boolean
    ): SignInResult {
        return when (response.twoFactorStatus) {

            // PASSED and DISABLED both finish the session at once with the code from the redirect
            // URI.
            TwoFactorStatus.PASSED,
            TwoFactorStatus.DISABLED -> {
                val code = extractCodeFromUri(response.redirectUri)

                authPipeline.completeSession(
                    codeVerifier = codeVerifier,
                    code = code,
                    session = response.session,
                    rememberMe = rememberMe
                )
                SignInResult.Success
            }

            TwoFactorStatus.TOTP_VERIFICATION_REQUIRED -> {
                val code = extractCodeFromUri(response.redirectUri)
                SignInResult.RequireTotpVerification(
                    PendingTotp(
                        codeVerifier = codeVerifier,
                        redirectCode = code,
                        session = requireNotNull(response.session),
                        rememberMe = rememberMe
                    )
                )
            }

            TwoFactorStatus.TOTP_SETUP_REQUIRED -> {
                SignInResult.RequireTotpSetup
            }

            // Both phone statuses are logged and then thrown; callers must handle
            // UnsupportedOperationException.
            TwoFactorStatus.PHONE_VERIFICATION_REQUIRED,
            TwoFactorStatus.PHONE_SETUP_REQUIRED -> {
                val message = "Phone 2FA not supported"

                LogHelper.logAsync(message)
                throw UnsupportedOperationException(message)
            }

            // A null status cannot be mapped, so sign-in stops with IllegalStateException.
            null -> {
                LogHelper.logAsync("Unknown 2FA status: ${response.twoFactorStatus}")
                throw IllegalStateException("Unknown 2FA status")
            }
        }
    }

}
