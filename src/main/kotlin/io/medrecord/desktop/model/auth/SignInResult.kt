/*
 * Outcome of a sign-in attempt: success, a TOTP step that must follow, or an error.
 */
package io.medrecord.desktop.model.auth

sealed class SignInResult {
    object Success : SignInResult()
    class RequireTotpVerification(val pending: PendingTotp) : SignInResult()
    object RequireTotpSetup : SignInResult()
    class Error(val message: String?) : SignInResult()
}
