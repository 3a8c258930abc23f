package io.medrecord.desktop.helper

import io.medrecord.desktop.i18n.Labels

object SecureStorageHelperFactory {

    fun getHelper(): SecureStorageHelper {
        // Every OS other than Windows is logged and then rejected with
        // UnsupportedOperationException, so callers must handle that exception.
        val os = System.getProperty("os.name")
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
