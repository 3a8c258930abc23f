package io.medrecord.desktop.network

import io.ktor.client.HttpClient
import io.ktor.client.engine.HttpClientEngineConfig
import io.ktor.client.engine.HttpClientEngineFactory
import io.ktor.client.engine.cio.CIO
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.plugins.defaultRequest
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.serialization.kotlinx.json.json
import io.medrecord.desktop.api.TokenApiService
import io.medrecord.desktop.state.AppState
import io.medrecord.desktop.state.AuthManager
import io.medrecord.desktop.state.LoginFlowState
import io.medrecord.desktop.state.SessionManager
import io.medrecord.desktop.state.SessionStorage
import io.medrecord.desktop.util.getRefreshTokenOAuthRequestPayload
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json

/**
 * Holds the one HttpClient every ApiService shares. init must run before getClient, because the
 * token-refresh plugin logs out through the given states.
 */
object HttpClientProvider {
    /**
     * Unknown response fields are skipped, so new server fields do not break decoding.
     */
    private val json = Json { ignoreUnknownKeys = true }

    /**
     * The forced logout touches UI state, so it runs on the main dispatcher.
     */
    private val logoutScope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    /**
     * Both fields are set only by init; reading them before that throws
     * UninitializedPropertyAccessException, so a refresh or logout before init fails.
     */
    private lateinit var authManager: AuthManager
    private lateinit var sessionStorage: SessionStorage

    /**
     * Created on the first getClient call and reused after that, so all services share one CIO
     * client.
     */
    private val sharedClient: HttpClient by lazy { createClient(CIO) }

    /**
     * Builds the shared client on the given engine (the program uses CIO); tests pass a mock
     * engine.
     */
    internal fun <T : HttpClientEngineConfig> createClient(engineFactory: HttpClientEngineFactory<T>): HttpClient {
        // The refresh call goes through this plain client without TokenRefreshPlugin, so a failing
        // refresh cannot start another refresh.
        val refreshTokenApiService by lazy {
            // Built on the first refresh, so a client that never refreshes never creates this
            // second client.
            TokenApiService(
                HttpClient(engineFactory) {
                    expectSuccess = true
                    install(ContentNegotiation) { json(json) }
                }
            )
        }

        return HttpClient(engineFactory) {
            // Non-2xx responses throw ClientRequestException/ServerResponseException, which
            // handleException reads.
            expectSuccess = true
            install(ContentNegotiation) { json(json) }
            // Bodies set without a content type are sent as JSON; form and multipart bodies keep
            // their own type.
            defaultRequest { contentType(ContentType.Application.Json) }
            install(TokenRefreshPlugin) {
                refreshTokens = {
                    refreshTokenApiService.createRefreshTokens(
                        getRefreshTokenOAuthRequestPayload(SessionManager.refreshToken.orEmpty())
                    )
                }
                updateTokens = { tokens ->
                    SessionManager.accessToken = tokens.accessToken
                    SessionManager.refreshToken = tokens.refreshToken
                    // Only a remembered session is on disk; it keeps its session and takes the new
                    // refresh token.
                    sessionStorage.load()?.let { saved ->
                        sessionStorage.save(saved.copy(refreshToken = tokens.refreshToken))
                    }
                }
                logout = {
                    logoutScope.launch { authManager.logout() }
                }
            }
        }
    }

    /**
     * The refresh lambdas read these fields at call time, not when the client is built, so a later
     * init takes effect for the shared client.
     */
    fun init(appState: AppState, loginFlowState: LoginFlowState, sessionStorage: SessionStorage) {
        this.authManager = AuthManager(appState, loginFlowState, sessionStorage)
        this.sessionStorage = sessionStorage
    }

    fun getClient(): HttpClient = sharedClient
}
