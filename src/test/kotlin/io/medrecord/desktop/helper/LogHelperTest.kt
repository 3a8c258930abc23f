/*
 * Tests LogHelper's delivery to a Loki push endpoint. LogHelper.send is a replaceable function
 * that performs the HTTP exchange, so one test records the built request and checks its JSON
 * stream. The other test drives the response status through the fixture and treats only 204 as
 * delivered.
 */
package io.medrecord.desktop.helper

import io.medrecord.desktop.DesktopFixture
import io.medrecord.desktop.awaitTrue
import io.medrecord.desktop.bodyText
import io.medrecord.desktop.jdkResponse
import java.net.URI
import java.net.http.HttpRequest
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.test.runTest
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue

class LogHelperTest {

    @Test
    fun logAsyncPostsOneLokiStream() = runTest {
        DesktopFixture().use {
            val sent = CopyOnWriteArrayList<HttpRequest>()
            // Replacing the transport records the exact request and answers 204, the status
            // counted as success.
            LogHelper.send = { request -> sent += request; jdkResponse(request, 204) }
            // Quotes, a backslash, a newline and a tab check that the message survives JSON
            // escaping unchanged.
            val message = "Installer Error: \"C:\\tmp\"\n\tline 2"
            // Loki timestamps are nanoseconds, so milliseconds times 1,000,000 gives the lower
            // bound of the window.
            val before = System.currentTimeMillis() * 1_000_000

            LogHelper.logAsync(message)
            awaitTrue { sent.isNotEmpty() }

            val request = sent.single()
            assertEquals("POST", request.method())
            assertEquals(URI("https://loki.logs.example/loki/api/v1/push"), request.uri())
            assertEquals("application/json", request.headers().firstValue("Content-Type").get())
            // The body is expected as {"streams":[{"stream":{"job":…},"values":[[ns, text]]}]}
            // with exactly one stream and one value.
            val stream = Json.parseToJsonElement(request.bodyText()).jsonObject["streams"]!!.jsonArray.single().jsonObject
            assertEquals("HealthTalk Desktop App", stream["stream"]!!.jsonObject["job"]!!.jsonPrimitive.content)
            val (ns, text) = stream["values"]!!.jsonArray.single().jsonArray.map { it.jsonPrimitive.content }
            assertEquals(message, text)
            assertTrue(ns.toLong() in before..System.currentTimeMillis() * 1_000_000)
        }
    }

    @Test
    fun onlyA204CountsAsDelivered() = runTest {
        DesktopFixture().use { f ->
            assertTrue(LogHelper.sendLogToLoki("a"))
            for (status in listOf(200, 400, 500)) {
                f.lokiStatus = status
                assertFalse(LogHelper.sendLogToLoki("a"), "status $status")
            }
            // An I/O exception from the transport is reported as false rather than thrown to the
            // caller.
            LogHelper.send = { throw java.io.IOException("unreachable") }
            assertFalse(LogHelper.sendLogToLoki("a"))
        }
    }
}
