/*
 * Provides singleton desktop URL launcher and OAuth redirect server; the OAuth launcher binding
 * receives this same server.
 */
package io.medrecord.desktop.dependency

import io.medrecord.desktop.api.OAuthRedirectServer
import io.medrecord.desktop.util.DesktopUrlLauncher
import io.medrecord.desktop.util.UrlLauncher
import org.koin.dsl.module

val desktopServiceModule = module {
    single<UrlLauncher> { DesktopUrlLauncher() }
    single<OAuthRedirectServer> { OAuthRedirectServer() }
}
