/*
 * Performs startup setup: holds a wake lock for the process lifetime and starts Koin dependency
 * injection. initializeWakeLock acquires the lock, then registers a JVM shutdown hook that
 * releases it; failures are logged rather than thrown. The hook registrar is injectable and
 * defaults to Runtime.addShutdownHook.
 */
package io.medrecord.desktop.handler

import io.medrecord.desktop.dependency.commonDependencyModules
import io.medrecord.desktop.dependency.desktopAppDependencyModules
import io.medrecord.desktop.helper.LogHelper
import org.koin.core.context.startKoin

/**
 * Handles application initialization tasks
 */
class ApplicationInitializer(
    private val wakeLockManager: WakeLockManager,
    private val addShutdownHook: (Thread) -> Unit = Runtime.getRuntime()::addShutdownHook,
) {
    fun initializeWakeLock() {
        try {
            wakeLockManager.acquire()
            // Registered only after acquire succeeds, so a failed acquire installs no release
            // hook.
            setupShutdownHook()
        } catch (e: Exception) {
            LogHelper.logAsync("Failed to acquire wake lock: ${e.message}")
        }
    }

    private fun setupShutdownHook() {
        addShutdownHook(Thread {
            try {
                wakeLockManager.release()
            } catch (e: Exception) {
                LogHelper.logAsync("Failed to release wake lock: ${e.message}")
            }
        })
    }

    fun initializeDependencies() {
        startKoin {
            // The desktop modules come first in the combined list passed to Koin.
            val jointDependencies = desktopAppDependencyModules + commonDependencyModules
            modules(jointDependencies)
        }
    }
}
