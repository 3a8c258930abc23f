package io.medrecord.desktop.oauth

import io.medrecord.desktop.api.OAuthRedirectServer
import io.medrecord.desktop.util.UrlLauncher

import java.awt.Desktop
import java.net.URI

class DesktopMicrosoftOAuthFlowLauncher(
    private val oauthServer: OAuthRedirectServer
) : MicrosoftOAuthLauncher {
    // Opens the authorization page; a test gives its own in place of the system browser.
    internal var browser: UrlLauncher = object : UrlLauncher {
        override suspend fun openUrl(url: String) = browse(url)
    }

    override suspend fun startLoginFlow(authUrl: String): String {
        // The browser is opened first. The call then suspends until the redirect server returns
        // the authorization code.
        browser.openUrl(authUrl)
        return oauthServer.waitForOAuthCode()
    }

    private fun browse(authUrl: String) {
        Desktop.getDesktop().browse(URI(authUrl))
    }
}
