/*
 * Ktor client plugin that puts the session's access token on every outgoing request as a Bearer
 * header and, when a request comes back 401, refreshes the tokens once and resends it. Its
 * send-pipeline interceptor reads SessionManager's token, calls the config's refreshTokens and
 * updateTokens under a lock shared by the client's requests, then re-runs the pipeline with the
 * token SessionManager holds. A request attribute marks the resend, so a second 401 fails instead
 * of looping. A 500 whose body mentions token markers calls logout before the error is rethrown.
 */
package io.medrecord.desktop.network

import io.ktor.client.HttpClient
import io.ktor.client.call.HttpClientCall
import io.ktor.client.plugins.ClientRequestException
import io.ktor.client.plugins.HttpClientPlugin
import io.ktor.client.plugins.ServerResponseException
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.HttpSendPipeline
import io.ktor.client.statement.bodyAsText
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpStatusCode
import io.ktor.util.AttributeKey
import io.medrecord.desktop.helper.LogHelper
import io.medrecord.desktop.state.SessionManager
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class TokenRefreshPlugin internal constructor(
    internal val config: TokenRefreshPluginConfig
) {
    /**
     * One lock per installed plugin, so concurrent 401s on the same client refresh one after
     * another rather than at once.
     */
    internal val mutex = Mutex()

    companion object Plugin : HttpClientPlugin<TokenRefreshPluginConfig, TokenRefreshPlugin> {
        override val key = AttributeKey<TokenRefreshPlugin>("TokenRefreshPlugin")
        // Marker put only on a resend; its presence stops a second refresh for the same request.
        private val retried = AttributeKey<Unit>("TokenRefreshRetried")

        override fun prepare(block: TokenRefreshPluginConfig.() -> Unit): TokenRefreshPlugin {
            // refreshTokens and updateTokens are lateinit, so the install block must set both or
            // the first refresh throws.
            val config = TokenRefreshPluginConfig().apply(block)
            return TokenRefreshPlugin(config)
        }

        override fun install(plugin: TokenRefreshPlugin, scope: HttpClient) {
            scope.sendPipeline.intercept(HttpSendPipeline.Monitoring) {
                val requestBuilder = this.context
                // Captured before sending so the later comparison can tell whether another request
                // refreshed the token meanwhile.
                val currentToken = SessionManager.accessToken
                
                // 1. Attach current token
                requestBuilder.headers.remove(HttpHeaders.Authorization)
                requestBuilder.headers.append(HttpHeaders.Authorization, "Bearer $currentToken")

                // 2. Send request
                val call = try {
                    proceed() as HttpClientCall
                } catch (e: ClientRequestException) {
                    // With expectSuccess a 401 arrives as an exception; its call goes on to the
                    // refresh below, any other client error is rethrown.
                    if (e.response.status != HttpStatusCode.Unauthorized) throw e
                    e.response.call
                } catch (e: ServerResponseException) {
                    if (e.response.status == HttpStatusCode.InternalServerError) {
                        // Only a 500 body is read; other server errors are logged and rethrown
                        // without a logout.
                        val bodyAsText = e.response.bodyAsText()
                        if (bodyAsText.contains("CanReadToken()") || bodyAsText.contains("JWT")) {
                            plugin.config.logout?.invoke()
                        }
                    }
                    LogHelper.logAsync("HttpClient Error: $e")
                    throw e
                }

                // 3. Detect 401 (Unauthorized)
                if (call.response.status == HttpStatusCode.Unauthorized) {
                    // A retry that is refused again fails as expectSuccess fails a request, with
                    // no further refresh.
                    if (retried in requestBuilder.attributes) throw ClientRequestException(call.response, call.response.bodyAsText())
                    plugin.mutex.withLock {
                        // Check if another coroutine has already updated the token
                        if (currentToken == SessionManager.accessToken) {
                            try {
                                // Example: requests A and B both fail with token T; A refreshes to
                                // T2, then B finds T2 differs from T and skips straight to the
                                // resend.
                                val newTokens = plugin.config.refreshTokens()
                                plugin.config.updateTokens(newTokens)
                            } catch (e: Exception) {
                                // A failed refresh ends the session and surfaces the error; no
                                // resend is attempted.
                                plugin.config.logout?.invoke()
                                throw e
                            }
                        }
                    }

                    // 4. Retry request with the new token
                    val retryRequestBuilder = HttpRequestBuilder().apply {
                        takeFrom(requestBuilder)
                        // takeFrom copied the old Authorization header, so it is replaced rather
                        // than added to.
                        headers.remove(HttpHeaders.Authorization)
                        headers.append(HttpHeaders.Authorization, "Bearer ${SessionManager.accessToken}")
                        attributes.put(retried, Unit)
                    }
                    
                    // The retry re-enters this interceptor, marked, so a second 401 starts no
                    // further refresh.
                    val retryCall = scope.sendPipeline.execute(retryRequestBuilder, requestBuilder.body) as HttpClientCall
                    // The resend's call replaces the original 401 as this request's result.
                    proceedWith(retryCall)
                } else {
                    proceedWith(call)
                }
            }
        }
    }
}
