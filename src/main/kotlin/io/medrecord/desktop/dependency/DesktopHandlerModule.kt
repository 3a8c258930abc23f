/*
 * Binds the desktop secure-storage helper and Microsoft OAuth launcher as lazily built Koin
 * singletons.
 */
package io.medrecord.desktop.dependency

import io.medrecord.desktop.api.OAuthRedirectServer
import io.medrecord.desktop.helper.SecureStorageHelper
import io.medrecord.desktop.helper.SecureStorageHelperFactory
import io.medrecord.desktop.oauth.DesktopMicrosoftOAuthFlowLauncher
import io.medrecord.desktop.oauth.MicrosoftOAuthLauncher
import org.koin.dsl.module

val desktopHandlerModule = module {
    single<SecureStorageHelper> { SecureStorageHelperFactory.getHelper() }
    // The redirect server comes from desktopServiceModule, which must be loaded as well.
    single<MicrosoftOAuthLauncher> { DesktopMicrosoftOAuthFlowLauncher(get<OAuthRedirectServer>()) }
}
