/*
 * Derives an unpadded base64url string from the SHA-256 hash of the verifier's ASCII bytes,
 * computed on the Default dispatcher.
 */
package io.medrecord.desktop.util

import java.security.MessageDigest
import java.util.Base64

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun generateCodeChallenge(codeVerifier: String): String {
    return withContext(Dispatchers.Default) {
        val digest = MessageDigest.getInstance("SHA-256")
        val hash = digest.digest(codeVerifier.toByteArray(Charsets.US_ASCII))
        // The 32-byte digest encodes to 44 characters ending in one '=', so the result is always
        // 43 characters.
        Base64.getEncoder().encodeToString(hash)
            .replace("+", "-")
            .replace("/", "_")
            .replace("=", "")
    }
}
