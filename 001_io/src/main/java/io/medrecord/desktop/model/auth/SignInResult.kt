package io.medrecord.desktop.model.auth

/**
 * The result of the login process.
 */
sealed class SignInResult {
    object Success : SignInResult()
    /**
     * Only this outcome carries data, the pending TOTP state needed to finish sign-in.
     */
    class RequireTotpVerification(val pending: PendingTotp) : SignInResult()
    object RequireTotpSetup : SignInResult()
}
