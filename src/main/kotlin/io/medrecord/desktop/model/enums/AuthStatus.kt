package io.medrecord.desktop.model.enums

/** The sign-in response's status; only a denied access stops the sign-in. */
enum class AuthStatus(val value: String) {
    ACCESS_DENIED("ACCESS_DENIED");

    companion object {
        /**
         * Unknown or null values give null instead of throwing.
         */
        fun fromValue(value: String?): AuthStatus? = entries.find { it.value == value }
    }
}
