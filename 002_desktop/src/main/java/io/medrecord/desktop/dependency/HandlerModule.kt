package io.medrecord.desktop.dependency

import io.medrecord.desktop.handler.SignInResponseHandler
import io.medrecord.desktop.helper.SecureStorageHelper
import io.medrecord.desktop.pipeline.AuthPipeline
import io.medrecord.desktop.repository.TokenRepository
import io.medrecord.desktop.state.AppState
import io.medrecord.desktop.state.AuthManager
import io.medrecord.desktop.state.AzureTokenStorage
import io.medrecord.desktop.state.LoginFlowState
import io.medrecord.desktop.state.SessionStorage
import org.koin.dsl.module

/**
 * Koin resolves get() calls lazily when a definition is first requested, so this module relies on
 * SecureStorageHelper, AppState, TokenRepository and LoginFlowState being declared in another
 * loaded module.
 */
val handlerModule =
    module {
        // SessionStorage is single, so AuthPipeline and AuthManager share one instance and see the
        // same session.
        single { SessionStorage(get<SecureStorageHelper>()) }
        single { AzureTokenStorage(get<SecureStorageHelper>()) }

        single {
            AuthPipeline(
                get<AppState>(),
                get<TokenRepository>(),
                get<SessionStorage>(),
            )
        }
        // Creating this handler also creates AuthPipeline if it does not exist yet.
        single { SignInResponseHandler(get<AuthPipeline>()) }
        single {
            AuthManager(
                get<AppState>(),
                get<LoginFlowState>(),
                get<SessionStorage>(),
            )
        }
    }
