/*
 * Distinguishes TOTP verification, which carries a PendingTotp, from TOTP setup, which carries no
 * data.
 */
package io.medrecord.desktop.model.auth

sealed class TotpStep {
    data class Verification(val pending: PendingTotp) : TotpStep()
    object Setup : TotpStep()
}
