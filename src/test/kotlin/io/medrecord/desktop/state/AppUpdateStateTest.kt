/*
 * Drives the update snackbar and RestartReminder the way the app root composes them. Clicking
 * Download fetches the installer into the fixture's Downloads folder and marks a restart as
 * required. Remind me later hides the reminder but keeps the restart pending. Restart now launches
 * the installer through the passed callback and clears the restart flag.
 */
package io.medrecord.desktop.state

import androidx.compose.foundation.layout.Box
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.runComposeUiTest
import io.medrecord.desktop.DesktopFixture
import io.medrecord.desktop.MSI_BYTES
import io.medrecord.desktop.handler.DownloadManager
import io.medrecord.desktop.model.dto.VersionInfoResponsePayload
import io.medrecord.desktop.ui.components.RestartReminder
import io.medrecord.desktop.ui.components.snackBar.SnackBarSection
import java.io.File
import kotlin.test.Test
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue

@OptIn(ExperimentalTestApi::class)
class AppUpdateStateTest {

    @Test
    fun downloadedUpdateAsksForRestartUntilRemindLaterOrRestartNow() = runComposeUiTest {
        DesktopFixture().use { f ->
            val appState = f.appState()
            val update = VersionInfoResponsePayload("1.0.19", "https://downloads.example/HealthTalk-1.0.19.msi")
            // Both the version info and the offer are set: the snackbar shows the offer, and
            // RestartReminder finds the installer file by this version.
            appState.setVersionUpdateInfo(update)
            appState.showUpdateAvailableInfo(update)
            val launched = mutableListOf<File>()
            // As AppRoot composes them; the installer launch is recorded instead of run.
            setContent {
                Box {
                    SnackBarSection(appState)
                    RestartReminder(appState, DownloadManager.getInstallerFile(appState.versionUpdateInfo?.version)) { file, _, _ ->
                        launched += file
                    }
                }
            }

            onNodeWithText("A new version is available. 1.0.19").assertExists()
            onNodeWithText("Download").performClick()
            // The download runs off the UI thread, so the test waits up to five seconds for the
            // restart flag.
            waitUntil(timeoutMillis = 5_000) { appState.isRestartRequired }
            val installer = File(f.home, "Downloads/HealthTalkUpdates/HealthTalk-Desktop-1.0.19.msi")
            // The file holds exactly the bytes the fixture serves.
            assertContentEquals(MSI_BYTES, installer.readBytes())
            assertFalse(appState.isGlobalLoading)

            // Dismissing hides the reminder but leaves the restart pending.
            onNodeWithText("Remind me later").performClick()
            waitForIdle()
            assertTrue(appState.restartReminderDismissed)
            assertTrue(appState.isRestartRequired)
            onNodeWithText("Restart now").assertDoesNotExist()

            // The next check finds the installer on disk and asks again.
            appState.markRestartRequired()
            // The launch callback receives the installer file, and the restart flag is cleared.
            onNodeWithText("Restart now").performClick()
            waitForIdle()
            assertFalse(appState.isRestartRequired)
            assertEquals(listOf(installer), launched)
            onNodeWithText("Restart required").assertDoesNotExist()
        }
    }
}
