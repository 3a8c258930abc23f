/*
 * Checks a user-entered TOTP code against a pending session, then finishes sign-in through the
 * auth pipeline with the code verifier, code and remember-me flag kept in that pending state.
 */
package io.medrecord.desktop.usecase

import io.medrecord.desktop.model.auth.PendingTotp
import io.medrecord.desktop.pipeline.AuthPipeline
import io.medrecord.desktop.repository.TwoFaRepository
import io.medrecord.desktop.util.getTotpVerificationRequestPayload

class TotpUseCase(
    private val twoFaRepository: TwoFaRepository,
    private val authPipeline: AuthPipeline,
) {
    suspend fun verify(
        codeInput: String,
        pending: PendingTotp,
    ) {
        val totpVerificationRequestPayload =
            getTotpVerificationRequestPayload(code = codeInput, session = pending.session)

        // Its result is ignored, so only an exception thrown here keeps completeSession from
        // running.
        twoFaRepository.totpCodeCheck(totpVerificationRequestPayload)

        authPipeline.completeSession(
            codeVerifier = pending.codeVerifier,
            code = pending.code,
            session = pending.session,
            rememberMe = pending.rememberMe,
        )
    }
}
