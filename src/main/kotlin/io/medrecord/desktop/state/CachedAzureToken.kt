/*
 * Serializable token with an expiry value, stored by AzureTokenStorage.
 */
package io.medrecord.desktop.state

import kotlinx.serialization.Serializable

@Serializable
data class CachedAzureToken(
    val token: String,
    val expiresAt: Long,
)
