/*
 * Fixes one free local port and the redirect URI that uses it.
 */
package io.medrecord.desktop.config

import java.net.ServerSocket

object AppConfig {
    val port = findFreePort()

    const val CALLBACK_PATH = "/auth/microsoft"
    val redirectUri: String = "http://localhost:$port$CALLBACK_PATH"

    fun findFreePort(): Int {
        // Binding port 0 lets the OS choose the port.
        return ServerSocket(0).use { it.localPort }
    }
}
