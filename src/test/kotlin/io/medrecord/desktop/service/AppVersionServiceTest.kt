/*
 * Tests AppVersionService: parsing the update metadata and downloading the installer. The fixture
 * serves the metadata from `latest` and the download with `downloadStatus`. A parse failure
 * returns null and passes the update-check error label to the callback once. A failed download
 * returns false, leaves no file and still hides the loader.
 */
package io.medrecord.desktop.service

import io.ktor.http.HttpStatusCode
import io.medrecord.desktop.DesktopFixture
import io.medrecord.desktop.handler.DownloadManager
import io.medrecord.desktop.i18n.Labels
import io.medrecord.desktop.model.dto.VersionInfoResponsePayload
import kotlinx.coroutines.test.runTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull

class AppVersionServiceTest {

    @Test
    fun metadataParseStripsTheBomAndRejectsUnknownKeys() = runTest {
        DesktopFixture().use { f ->
            val errors = mutableListOf<String>()
            // The leading U+FEFF byte order mark must be dropped before JSON parsing, or the parse
            // would fail.
            f.latest = "\uFEFF{\"version\":\"1.0.19\",\"downloadUrl\":\"https://downloads.example/a.msi\"}"
            assertEquals(
                VersionInfoResponsePayload("1.0.19", "https://downloads.example/a.msi"),
                AppVersionService.fetchLatestVersionInfo { errors += it }
            )
            assertEquals(emptyList(), errors)

            // An unknown key ("notes") is rejected, and so is a missing downloadUrl below. Each
            // returns null.
            f.latest = """{"version":"1.0.19","downloadUrl":"https://downloads.example/a.msi","notes":"x"}"""
            assertNull(AppVersionService.fetchLatestVersionInfo { errors += it })
            f.latest = """{"version":"1.0.19"}"""
            assertNull(AppVersionService.fetchLatestVersionInfo { errors += it })
            // Two failed parses, each reporting the same label once.
            assertEquals(List(2) { Labels.static("error.check.updates") }, errors)
        }
    }

    @Test
    fun downloadNeedsA200AndAlwaysHidesTheLoader() = runTest {
        DesktopFixture().use { f ->
            val appState = f.appState()
            val installer = DownloadManager.getInstallerFile("1.0.19")
            // A 404 is enough to fail; only 200 counts as a successful download.
            f.downloadStatus = HttpStatusCode.NotFound
            assertFalse(
                AppVersionService.downloadInstallerAsync(
                    "https://downloads.example/HealthTalk-1.0.19.msi", installer,
                    appState::showLoading, appState::hideLoading
                )
            )
            // No partial installer is left behind for a later check to find.
            assertFalse(installer.exists())
            // The loader is hidden on the failure path as well.
            assertFalse(appState.isGlobalLoading)
        }
    }
}
