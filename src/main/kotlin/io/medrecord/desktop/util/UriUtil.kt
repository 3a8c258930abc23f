/*
 * Pulls the code query parameter out of a callback URI and returns null when the input is null,
 * malformed or has no such parameter.
 */
package io.medrecord.desktop.util

import java.net.URI

fun extractCodeFromUri(redirectUri: String?): String? {
    if (redirectUri == null) return null
    
    return try {
        val uri = URI(redirectUri)
        val query = uri.query ?: return null
        
        // Parse query parameters
        val queryParams = query.split("&").mapNotNull { param ->
            val parts = param.split("=")
            // Pieces without exactly one '=' are dropped, so a value that itself contains '=' is
            // lost; for a repeated key, the last one wins.
            if (parts.size == 2) {
                parts[0] to parts[1]
            } else {
                null
            }
        }.toMap()
        
        queryParams["code"]
    } catch (_: Exception) {
        null
    }
}
