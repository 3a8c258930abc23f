/*
 * Attaches the session's bearer token to each request and, on a 401 response, refreshes the tokens
 * under the plugin's shared mutex before resending the request with the current token. A 500
 * response whose body mentions the token check triggers logout, and the error is rethrown.
 */
package io.medrecord.desktop.network

import io.ktor.client.HttpClient
import io.ktor.client.call.HttpClientCall
import io.ktor.client.plugins.ServerResponseException
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.statement.bodyAsText
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpStatusCode
import io.ktor.util.pipeline.PipelineContext
import io.medrecord.desktop.helper.LogHelper
import io.medrecord.desktop.state.SessionManager

class TokenRefreshInterceptor(
    private val plugin: TokenRefreshPlugin,
    private val scope: HttpClient
) {
    suspend fun intercept(
        context: PipelineContext<Any, HttpRequestBuilder>,
        subject: Any
    ) {
        val requestBuilder = context.context
        // Captured before sending so the check after locking can tell whether another request
        // already replaced this token.
        val currentToken = SessionManager.accessToken

        // Removing first leaves exactly one Authorization header, even if the builder already had
        // one.
        requestBuilder.headers.remove(HttpHeaders.Authorization)
        requestBuilder.headers.append(HttpHeaders.Authorization, "Bearer $currentToken")

        val originalCall = try {
            context.proceed() as HttpClientCall
        } catch (e: ServerResponseException) {
            if (e.response.status == HttpStatusCode.InternalServerError) {
                val bodyText = e.response.bodyAsText()
                if (bodyText.contains("CanReadToken()") || bodyText.contains("JWT")) {
                    plugin.config.logout?.invoke()
                }
            }
            LogHelper.logAsync("HttpClient Error: $e")
            throw e
        }

        // Responses other than 401, including other error statuses, pass through unchanged.
        if (originalCall.response.status != HttpStatusCode.Unauthorized) {
            context.proceedWith(originalCall)
            return
        }

        plugin.mutex.lock()
        try {
            // Only refresh if no other request has already replaced the failed token
            if (currentToken == SessionManager.accessToken) {
                try {
                    val newData = plugin.config.refreshTokens()
                    plugin.config.updateTokens(newData)
                } catch (e: Exception) {
                    plugin.config.logout?.invoke()
                    // Rethrowing after logout skips the retry below; the finally block still
                    // releases the mutex.
                    throw e
                }
            }
        } finally {
            plugin.mutex.unlock()
        }

        val newRequestBuilder = HttpRequestBuilder().apply {
            // The copied request gets the token as it stands after the lock, whether this request
            // or another one refreshed it.
            takeFrom(requestBuilder)
            headers.remove(HttpHeaders.Authorization)
            headers.append(HttpHeaders.Authorization, "Bearer ${SessionManager.accessToken}")
        }
        // The retry reuses the original body, and its call replaces the 401 call as the pipeline's
        // result.
        val finalCall = scope.sendPipeline.execute(newRequestBuilder, requestBuilder.body) as HttpClientCall
        context.proceedWith(finalCall)
    }
}
