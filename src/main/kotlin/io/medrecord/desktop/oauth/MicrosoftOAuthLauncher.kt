/*
 * Abstracts starting a login flow from an authorization URL, suspending until a string result
 * comes back.
 */
package io.medrecord.desktop.oauth

interface MicrosoftOAuthLauncher {
    suspend fun startLoginFlow(authUrl: String): String
}
