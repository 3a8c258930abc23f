package io.medrecord.desktop.model.auth

/**
 * This class defines the login data provided by the user.
 */
data class LoginData(
    val email: String, // Email address.
    val password: String // Password.
)
