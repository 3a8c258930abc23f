package io.medrecord.desktop.handler

import io.medrecord.desktop.dependency.commonDependencyModules
import io.medrecord.desktop.dependency.desktopAppDependencyModules
import io.medrecord.desktop.helper.ErrorLogger

import org.koin.core.context.startKoin

class ApplicationInitializer(
    private val wakeLockManager: WindowsWakeLockManager
) {
    /**
     * A failed acquire is logged and not thrown, so startup goes on, and no shutdown hook is
     * registered to release it.
     */
    fun initializeWakeLock() {
        try {
            wakeLockManager.acquire()
            setupShutdownHook()
        } catch (e: Exception) {
            ErrorLogger.logAsync("Failed to acquire wake lock: ${e.message}")
        }
    }

    private fun setupShutdownHook() {
        // The hook runs on JVM exit, including normal exit and termination signals, but not on a
        // hard kill.
        Runtime.getRuntime().addShutdownHook(Thread {
            try {
                wakeLockManager.release()
            } catch (e: Exception) {
                ErrorLogger.logAsync("Failed to release wake lock: ${e.message}")
            }
        })
    }

    fun initializeDependencies() {
        startKoin {
            modules(desktopAppDependencyModules + commonDependencyModules)
        }
    }
}
