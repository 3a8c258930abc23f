/*
 * Tests the app update flow: the periodic check that runs after each sign-in, the manual check
 * from the profile menu, the installer-on-disk restart path, the six-hour throttle and version
 * comparison. Each DesktopFixture serves the update metadata from its mutable `latest` JSON and
 * counts metadata requests. Results land in AppState, so tests poll it with awaitTrue because the
 * checks finish on coroutines. AppUpdateHandler.lastCheckedAt is shared static state, so tests
 * that set it either back-date it on purpose or reset it to null afterwards.
 */
package io.medrecord.desktop.handler

import io.medrecord.desktop.DesktopFixture
import io.medrecord.desktop.awaitTrue
import io.medrecord.desktop.helper.SecureStorageHelper
import io.medrecord.desktop.i18n.Labels
import io.medrecord.desktop.state.AppState
import io.medrecord.desktop.state.AuthManager
import io.medrecord.desktop.state.LoginFlowState
import io.medrecord.desktop.state.SessionStorage
import io.medrecord.desktop.state.markRestartRequired
import io.medrecord.desktop.ui.components.navbar.checkForUpdateAndCollapse
import java.time.Duration
import java.time.Instant
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.test.runTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue

class AppUpdateHandlerTest {

    /** What the profile menu's "Check for updates" item does, with AppRoot's callbacks. */
    private fun manualCheck(scope: CoroutineScope, appState: AppState, onDismiss: () -> Unit = {}) =
        checkForUpdateAndCollapse(
            coroutineScope = scope,
            showUpdateAvailableInfo = { appState.showUpdateAvailableInfo(it) },
            markRestartRequired = { appState.markRestartRequired() },
            setVersionUpdateInfo = { appState.setVersionUpdateInfo(it) },
            setRestartReminderDismissed = { appState.setRestartReminderDismissed(it) },
            showError = { appState.showError(it) },
            showDismissableInfo = { appState.showDismissableInfo(it) },
            onDismiss = onDismiss
        )

    @Test
    fun periodicCheckOffersTheUpdateAfterEverySignIn() = runTest {
        DesktopFixture().use { f ->
            val appState = f.appState()
            // Encryption that returns its input unchanged, so SessionStorage can run in the test
            // without a real key.
            val noCrypto = object : SecureStorageHelper {
                override fun encrypt(data: ByteArray) = data
                override fun decrypt(encryptedData: ByteArray) = encryptedData
            }
            // The AuthManager is built only so the test can call logout between the two sign-ins.
            val authManager = AuthManager(appState, LoginFlowState(), SessionStorage(noCrypto))

            appState.onLoginSuccess()
            // The check after sign-in runs asynchronously, so the test polls until the offer
            // appears rather than asserting at once.
            awaitTrue { appState.updateAvailableInfo != null }
            assertEquals("1.0.19", appState.versionUpdateInfo?.version)

            authManager.logout()
            // Clearing the offer makes the next awaitTrue wait for a fresh offer instead of
            // passing on the old 1.0.19 one.
            appState.clearUpdateAvailableInfo()
            f.latest = """{"version":"1.0.20","downloadUrl":"https://downloads.example/HealthTalk-1.0.20.msi"}"""
            // Back-dating the last check by seven hours puts it past the six-hour gap, so the
            // second sign-in fetches again. With a recent timestamp, shouldCheckForUpdate would
            // return false and the 1.0.20 assertion would time out.
            AppUpdateHandler.lastCheckedAt = Instant.now().minus(Duration.ofHours(7))

            appState.onLoginSuccess()
            awaitTrue { appState.updateAvailableInfo != null }
            assertEquals("1.0.20", appState.versionUpdateInfo?.version)
            // One metadata request for each sign-in, which shows that logout and a new sign-in do
            // not add extra fetches.
            assertEquals(2, f.metadataCalls())
        }
    }

    @Test
    fun manualCheckOffersTheDownloadOrSaysThereIsNone() = runTest {
        DesktopFixture().use { f ->
            val appState = f.appState()
            var collapsed = false
            // onDismiss has already run when manualCheck returns, before the fetch completes, so
            // the menu collapses at once.
            manualCheck(backgroundScope, appState) { collapsed = true }
            assertTrue(collapsed)
            awaitTrue { appState.updateAvailableInfo != null }
            assertEquals("https://downloads.example/HealthTalk-1.0.19.msi", appState.updateAvailableInfo?.downloadUrl)

            // The metadata now offers 1.0.18, which the check does not treat as newer, so it
            // reports the latest-version message instead of an offer.
            f.latest = """{"version":"1.0.18","downloadUrl":"https://downloads.example/HealthTalk-1.0.18.msi"}"""
            manualCheck(backgroundScope, appState)
            awaitTrue { appState.globalDismissableInfo != null }
            assertEquals("You are using the latest version.", appState.globalDismissableInfo)
        }
    }

    @Test
    fun installerOnDiskAsksForRestartAndOtherOutcomesClearTheFolder() = runTest {
        DesktopFixture().use { f ->
            val appState = f.appState()
            // Writing an installer for 1.0.19 before the check means the offered version is
            // already downloaded.
            val installer = DownloadManager.getInstallerFile("1.0.19").apply { writeText("msi") }
            // Starting with the reminder dismissed shows that finding the installer re-arms it
            // (asserted false below).
            appState.setRestartReminderDismissed(true)

            manualCheck(backgroundScope, appState)
            awaitTrue { appState.isRestartRequired }
            assertFalse(appState.restartReminderDismissed)
            // No download offer is raised when the installer is already on disk; only the restart
            // request is.
            assertNull(appState.updateAvailableInfo)
            assertTrue(installer.exists())

            // A failed fetch shows its label and counts as no update: the old installer goes.
            f.latest = "not json"
            manualCheck(backgroundScope, appState)
            // Both conditions are awaited together because the error label and the folder cleanup
            // may land at different moments.
            awaitTrue { appState.globalError != null && !installer.exists() }
            assertEquals(Labels.static("error.check.updates"), appState.globalError)
        }
    }

    @Test
    fun checkIsDueSixHoursAfterTheLastOne() {
        // lastCheckedAt is static, so the finally block resets it and leaves later tests with no
        // recorded check.
        try {
            AppUpdateHandler.lastCheckedAt = null
            assertTrue(AppUpdateHandler.shouldCheckForUpdate())
            // 359 minutes is one minute short of six hours, so the check is not yet due.
            AppUpdateHandler.lastCheckedAt = Instant.now().minus(Duration.ofMinutes(359))
            assertFalse(AppUpdateHandler.shouldCheckForUpdate())
            // Exactly six hours already counts as due, so the boundary is inclusive.
            AppUpdateHandler.lastCheckedAt = Instant.now().minus(Duration.ofHours(6))
            assertTrue(AppUpdateHandler.shouldCheckForUpdate())
        } finally {
            AppUpdateHandler.lastCheckedAt = null
        }
    }

    @Test
    fun versionsCompareByNumericSegments() {
        // Segments compare as numbers, not text: 18 < 19 is newer, while 18 vs 9 is older even
        // though "9" sorts after "18" as a string.
        assertTrue(VersionComparator.isUpdateAvailable("1.0.18", "1.0.19"))
        assertFalse(VersionComparator.isUpdateAvailable("1.0.18", "1.0.9"))
        assertTrue(VersionComparator.isUpdateAvailable("1.9", "1.10"))
        // An extra non-zero segment makes the longer version newer, but "1.2" vs "1.2.0" is not an
        // update, so a trailing zero segment adds nothing.
        assertTrue(VersionComparator.isUpdateAvailable("1.0.18", "1.0.18.1"))
        assertTrue(VersionComparator.isUpdateAvailable("1.0.18", "1.1"))
        assertFalse(VersionComparator.isUpdateAvailable("1.2", "1.2.0"))
        assertFalse(VersionComparator.isUpdateAvailable("1.0.18", "1.0.18"))
        // The first differing segment decides, so 2 beats 1 no matter how large the later segments
        // are.
        assertFalse(VersionComparator.isUpdateAvailable("2.0", "1.99.99"))
    }
}
