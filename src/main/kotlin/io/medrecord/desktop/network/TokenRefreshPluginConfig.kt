/*
 * Holds the callbacks the token plugin uses to fetch, store and discard tokens.
 */
package io.medrecord.desktop.network

import io.medrecord.desktop.model.dto.auth.TokenResponsePayload

class TokenRefreshPluginConfig {
    lateinit var refreshTokens: suspend () -> TokenResponsePayload
    lateinit var updateTokens: (TokenResponsePayload) -> Unit
    var logout: (() -> Unit)? = null
}
