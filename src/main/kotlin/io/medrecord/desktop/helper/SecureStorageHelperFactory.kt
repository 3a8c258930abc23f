package io.medrecord.desktop.helper

import io.medrecord.desktop.i18n.Labels

object SecureStorageHelperFactory {

    fun getHelper(): SecureStorageHelper {
        // Every OS other than Windows is logged and then rejected with
        // UnsupportedOperationException, so callers must handle that exception.
        // The start command may name the system here with secureStorage.os (stubs/run.sh names
        // Windows).
        val os = System.getProperty("os.name")
            .let { System.getProperty("secureStorage.os", it) }
        return when {
            os.startsWith("Windows", ignoreCase = true) -> {
                WindowsSecureStorageHelper
            }
            else -> {
                LogHelper.logAsync(
                    Labels.static("error.secure.storage.not.supported")
                )
                throw UnsupportedOperationException()
            }
        }
    }
}
