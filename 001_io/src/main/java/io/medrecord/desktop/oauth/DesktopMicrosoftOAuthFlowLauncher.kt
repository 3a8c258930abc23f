package io.medrecord.desktop.oauth

import io.medrecord.desktop.api.OAuthRedirectServer

import java.awt.Desktop
import java.net.URI

class DesktopMicrosoftOAuthFlowLauncher(
    private val oauthServer: OAuthRedirectServer
) : MicrosoftOAuthLauncher {
    override suspend fun startLoginFlow(authUrl: String): String {
        // The browser is opened first. The call then suspends until the redirect server returns
        // the authorization code.
        Desktop.getDesktop().browse(URI(authUrl))
        return oauthServer.waitForOAuthCode()
    }
}
