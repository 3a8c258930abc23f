package io.medrecord.desktop.helper

import io.medrecord.desktop.handler.AppUpdateHandler
import io.medrecord.desktop.i18n.Labels
import io.medrecord.desktop.state.AppState

import java.io.File
import java.nio.file.Files

import kotlinx.coroutines.runBlocking

// Marker in the updater's output that triggers onUpdaterWaiting
const val RESTART_FLAG = "WAITING_FOR_APP_PROCESS"

fun launchInstallerSilently(
    installerFile: File,
    appState: AppState,
    onUpdaterWaiting: () -> Unit
) {
    // Copy updater JAR from JAR resources to temp file
    val helperJar = Files.createTempFile("updater-helper-", ".jar").toFile()
    // The file is deleted only when this JVM exits, so the updater can still read it after launch.
    helperJar.deleteOnExit()
    val updaterResource = Thread.currentThread().contextClassLoader
        .getResourceAsStream("updater/app-updater.jar")
    if (updaterResource == null) {
        runBlocking { LogHelper.logAsync("Updater JAR not found in resources!") }
        throw IllegalStateException("Updater JAR not found in resources!")
    }

    updaterResource.use { input ->
        helperJar.outputStream().use { output ->
            input.copyTo(output)
        }
    }

    // Get current app .exe location
    val runningExe = getRunningAppPath()
    val currentPid = ProcessHandle.current().pid().toString()

    // Extract the installation directory
    val installDir = File(runningExe).parent

    // Launch updater helper JAR
    val updaterCmd = listOf(
        "java", "-jar", helperJar.absolutePath,
        installerFile.absolutePath,
        runningExe,
        currentPid,
        installDir
    )

    try {
        // Merging stderr into stdout lets the single reader thread drain all output, so a full
        // pipe cannot stall the updater.
        val process = ProcessBuilder(updaterCmd)
            .redirectErrorStream(true)
            .start()

        // Read output from the updater process
        Thread {
            // Reads on a separate thread because waitFor blocks; onUpdaterWaiting runs on that
            // thread, once per matching line.
            process.inputStream.bufferedReader().useLines { lines ->
                lines.forEach { line ->
                    if (line.contains(RESTART_FLAG)) {
                        onUpdaterWaiting()
                    }
                }
            }
        }.start()

        val result = process.waitFor()
        if (result != 0) {
            appState.showError(Labels.static("error.install"))
        }

    } catch (ex: Exception) {
        appState.showError(Labels.static("error.install"))
        // The error is shown and the exception is still passed on to the caller.
        throw ex
    }

}

// Helper to get current .exe path
fun getRunningAppPath(): String {
    // Expects the exe one level above the JAR's directory: install/app/x.jar resolves to install
    // plus the fixed exe name. A null parent makes the path relative to the working directory.
    val jarLocation = File(AppUpdateHandler::class.java.protectionDomain.codeSource.location.toURI())

    // The executable lies in the parent of the running JAR's directory
    return File(jarLocation.absoluteFile.parentFile?.parentFile, "HealthTalk Desktop.exe").absolutePath
}
