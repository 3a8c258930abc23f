/*
 * Registers the sign-in, session storage and STOMP connection components in a Koin module, where
 * each is one shared instance created on first request and its constructor arguments are resolved
 * by get().
 */
package io.medrecord.desktop.dependency

import io.medrecord.desktop.api.StompConnectionService
import io.medrecord.desktop.handler.SignInResponseHandler
import io.medrecord.desktop.handler.StompConnectionManager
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
 * Each get() must match a type declared in some loaded module, or Koin fails when that instance is
 * first built.
 */
val handlerModule = module {
    single { SessionStorage(get()) }
    single { AzureTokenStorage(get()) }
    // Built from app state, token repository and session storage.
    single { AuthPipeline(get(), get(), get()) }

    // Processes sign-in responses.
    single { SignInResponseHandler(get()) }

    // Manages authentication state and session handling.
    single { AuthManager(get(), get(), get()) }

    // Like the others, this is built lazily, so a missing dependency only shows up when the
    // manager is first requested.
    single { StompConnectionManager(get()) }
}
