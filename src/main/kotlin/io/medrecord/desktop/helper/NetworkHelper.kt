package io.medrecord.desktop.helper

import java.net.HttpURLConnection
import java.net.URL

/**
 * Used for both the connect and the read timeout, so one check can wait twice this long.
 */
const val TIME_OUT = 2000 // 2 seconds in milliseconds for connection and read operations

const val RESPONSE_CODE_RANGE_START = 200 // Lower bound of acceptable response codes for connectivity

/**
 * Codes up to 440 count as reachable, so 401, 403 and 404 still mean the network is up.
 */
const val RESPONSE_CODE_RANGE_END = 440 // Upper bound of acceptable response codes for connectivity

/**
 * Checks if network connectivity is available by attempting to connect to the given server.
 * 
 * @param serverUrl The server URL to check connectivity against
 * @return true if network is available and server responds with acceptable status code (200-440)
 */
fun isNetworkAvailable(serverUrl: String): Boolean {
    return try {
        // A malformed string throws here and ends up as false in the catch below.
        val url = URL(serverUrl)
        // A non-HTTP URL such as file: gives a connection of another type, so the cast throws and
        // the result is false.
        val connection = url.openConnection() as HttpURLConnection
        
        connection.apply {
            // HEAD avoids downloading a body; each timeout is 2 seconds, so a check can take about
            // 4 seconds.
            requestMethod = "HEAD"
            connectTimeout = TIME_OUT
            readTimeout = TIME_OUT
            connect()
        }
        
        // Returns -1 when the reply is not valid HTTP, which lies outside the accepted range.
        val responseCode = connection.responseCode
        // Redirects (3xx) count as reachable, but any 5xx counts as no network.
        responseCode in RESPONSE_CODE_RANGE_START..RESPONSE_CODE_RANGE_END
    } catch (e: Exception) {
        // Malformed URLs, timeouts and IO errors all report as no network.
        false
    }
}
