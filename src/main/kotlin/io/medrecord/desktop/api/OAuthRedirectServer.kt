/*
 * Starts a local HTTP server on the configured port and suspends the caller until the browser is
 * redirected to the callback path. A `code` query parameter resumes the coroutine with that code.
 * An `error` parameter, or a request carrying neither, resumes it with an IllegalStateException
 * instead. Every outcome sends a localized text reply to the browser and then shuts the server
 * down. Cancelling the waiting coroutine also stops the server.
 */
package io.medrecord.desktop.api

import io.ktor.server.engine.EmbeddedServer
import io.ktor.server.engine.embeddedServer
import io.ktor.server.netty.Netty
import io.ktor.server.netty.NettyApplicationEngine
import io.ktor.server.response.respondText
import io.ktor.server.routing.get
import io.ktor.server.routing.routing
import io.medrecord.desktop.config.AppConfig
import io.medrecord.desktop.i18n.Labels
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlin.concurrent.thread
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

class OAuthRedirectServer {

    suspend fun waitForOAuthCode(): String = suspendCancellableCoroutine { cont ->
        lateinit var server: EmbeddedServer<NettyApplicationEngine, NettyApplicationEngine.Configuration>
        // stop waits for the server's threads to end, the handler's own among them, so each branch
        // below runs it on a thread of its own.
        server = embeddedServer(Netty, port = AppConfig.port) {
            routing {
                get(AppConfig.CALLBACK_PATH) {
                    val parameters = call.request.queryParameters
                    val code = parameters["code"]
                    val error = parameters["error"]
                    val error_description = parameters["error_description"]

                    // The branches are checked in order, so a request that carries both a code and
                    // an error counts as a success.
                    when {
                        code != null -> {
                            // The reply is written before the coroutine resumes and the server
                            // stops, so the browser gets its page before the server goes away.
                            call.respondText(Labels.static("microsoft.url.login.done"))
                            cont.resume(code)
                            thread {
                                server.stop(0, 0)
                            }
                        }
                        error != null -> {
                            // For example, `error=access_denied` with no description gives the
                            // message "access_denied: Unknown error".
                            val description = error_description ?: "Unknown error"
                            val errorMessage = "$error: $description"
                            call.respondText(Labels.static("microsoft.url.login.fail"))
                            cont.resumeWithException(IllegalStateException(errorMessage))
                            thread {
                                server.stop(0, 0)
                            }
                        }
                        else -> {
                            call.respondText(Labels.static("microsoft.url.login.fail"))
                            cont.resumeWithException(IllegalStateException("Missing code and error"))
                            thread {
                                server.stop(0, 0)
                            }
                        }
                    }
                }
            }
        }
        server.start(wait = false)

        // If the caller is cancelled before any callback arrives, the server is stopped here,
        // which frees the port.
        cont.invokeOnCancellation {
            server.stop(0, 0)
        }
    }
}
