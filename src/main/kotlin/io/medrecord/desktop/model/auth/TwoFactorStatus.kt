package io.medrecord.desktop.model.auth

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Enum representing the Two-Factor Authentication (2FA) status of a user.
 *
 * Each status corresponds to a specific stage in the 2FA setup or verification process,
 * or to a state where 2FA is disabled or passed successfully.
 */
@Serializable
enum class TwoFactorStatus {

    /**
     * 2FA is disabled for this user.
     */
    @SerialName("DISABLED")
    DISABLED,

    /**
     * The user must set up a phone number for 2FA.
     */
    @SerialName("PHONE_SETUP_REQUIRED")
    PHONE_SETUP_REQUIRED,

    /**
     * The user must verify their phone number.
     */
    @SerialName("PHONE_VERIFICATION_REQUIRED")
    PHONE_VERIFICATION_REQUIRED,

    /**
     * The user must set up TOTP (Time-based One-Time Password)
     */
    @SerialName("TOTP_SETUP_REQUIRED")
    TOTP_SETUP_REQUIRED,

    /**
     * The user must verify with a TOTP code.
     */
    @SerialName("TOTP_VERIFICATION_REQUIRED")
    TOTP_VERIFICATION_REQUIRED,

    /**
     * The user has successfully passed 2FA verification.
     */
    @SerialName("PASSED")
    PASSED
}
