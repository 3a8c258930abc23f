/*
 * Tests that ApplicationInitializer takes the wake lock at start and releases it from a JVM
 * shutdown hook. The hook registrar is passed in as a lambda, so the test collects the Thread and
 * runs it itself. When acquire throws, no hook is registered and the failure is logged to the
 * fixture's Loki endpoint.
 */
package io.medrecord.desktop.handler

import io.medrecord.desktop.DesktopFixture
import io.medrecord.desktop.awaitTrue
import kotlinx.coroutines.test.runTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

class ApplicationInitializerTest {

    /**
     * Records acquire and release calls in order. With failAcquire set, acquire throws before
     * recording.
     */
    private class RecordingWakeLock(private val failAcquire: Boolean = false) : WakeLockManager {
        val calls = mutableListOf<String>()
        override fun acquire() {
            if (failAcquire) throw IllegalStateException("no kernel32")
            calls += "acquire"
        }
        override fun release() {
            calls += "release"
        }
    }

    @Test
    fun wakeLockIsTakenAtStartAndReleasedAtExit() {
        val wakeLock = RecordingWakeLock()
        val hooks = mutableListOf<Thread>()
        // The lambda collects the hook thread instead of registering it with the runtime, so the
        // test can trigger exit handling.
        ApplicationInitializer(wakeLock) { hooks += it }.initializeWakeLock()
        assertEquals(listOf("acquire"), wakeLock.calls)

        hooks.single().run() // what the JVM does at exit
        assertEquals(listOf("acquire", "release"), wakeLock.calls)
    }

    @Test
    fun failedAcquireIsLoggedAndNothingIsReleased() = runTest {
        DesktopFixture().use { f ->
            val hooks = mutableListOf<Thread>()
            ApplicationInitializer(RecordingWakeLock(failAcquire = true)) { hooks += it }.initializeWakeLock()
            // A failed acquire registers no hook, so release can never run for a lock that was not
            // taken.
            assertTrue(hooks.isEmpty())
            awaitTrue { f.lokiBodies.any { "Failed to acquire wake lock: no kernel32" in it } }
        }
    }
}
