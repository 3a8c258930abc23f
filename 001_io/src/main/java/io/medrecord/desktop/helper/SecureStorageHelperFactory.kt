package io.medrecord.desktop.helper

import io.medrecord.desktop.i18n.Labels

object SecureStorageHelperFactory {
    fun getHelper(): SecureStorageHelper {
        val os = System.getProperty("os.name")

        return when {
            // Only Windows has a helper; on any other system the error is logged and an exception
            // is thrown, so callers must handle it.
            os.startsWith("Windows", ignoreCase = true) -> WindowsSecureStorageHelper
            else -> {
                ErrorLogger.logAsync(Labels.static("error.secure.storage.not.supported"))
                throw UnsupportedOperationException()
            }
        }
    }
}
