/*
 * Registers one Koin-managed HttpClient, built by HttpClientProvider from the app, login-flow and
 * session state taken from the container.
 */
package io.medrecord.desktop.dependency

import io.ktor.client.HttpClient
import io.medrecord.desktop.network.HttpClientProvider
import io.medrecord.desktop.state.AppState
import io.medrecord.desktop.state.LoginFlowState
import io.medrecord.desktop.state.SessionStorage
import org.koin.dsl.module

val httpClientModule = module {
    single<HttpClient> {
        val state = get<AppState>()
        val loginFlowState = get<LoginFlowState>()
        val sessionStorage = get<SessionStorage>()

        // init gets all three state objects before getClient is asked for the client.
        HttpClientProvider.init(state, loginFlowState, sessionStorage)
        HttpClientProvider.getClient()
    }
}
