/*
 * Protects and unprotects byte arrays with the Windows DPAPI through JNA's Crypt32 bindings, keyed
 * by default to the current user. Both methods copy the input into native memory with toDataBlob,
 * call the API and read the returned blob back into a Java array. They then zero the native
 * buffers. A failed call is logged with its Win32 error text and raised as a SecurityException.
 */
package io.medrecord.desktop.helper

import com.sun.jna.Memory
import com.sun.jna.platform.win32.Crypt32
import com.sun.jna.platform.win32.Kernel32
import com.sun.jna.platform.win32.Kernel32Util
import com.sun.jna.platform.win32.WinCrypt

/**
 * Windows Secure Storage Helper using JNA
 */
object WindowsSecureStorageHelper : SecureStorageHelper {

    /**
     * Allocates a native buffer of exactly data.size bytes and copies the array into it. write()
     * then pushes cbData and pbData into the struct's native memory so the API sees them.
     */
    private fun toDataBlob(data: ByteArray): WinCrypt.DATA_BLOB {
        return WinCrypt.DATA_BLOB().apply {
            cbData = data.size
            val mem = Memory(data.size.toLong())
            mem.write(0, data, 0, data.size)
            pbData = mem
            write()
        }
    }

    override fun encrypt(data: ByteArray): ByteArray? {
        // Empty input returns null without calling the API.
        if (data.isEmpty()) return null
        val input = toDataBlob(data)
        val output = WinCrypt.DATA_BLOB()

        // With this flag the call fails instead of showing any prompt.
        val flags = WinCrypt.CRYPTPROTECT_UI_FORBIDDEN

        val success = Crypt32.INSTANCE.CryptProtectData(input, null, null, null, null, flags, output)

        if (success) {
            // read() pulls the cbData and pbData that the API filled in back into the Java struct;
            // without it both would keep their default values.
            output.read()
            val encrypted = output.pbData?.getByteArray(0, output.cbData)
            // Clear sensitive data from memory
            input.pbData?.clear(input.cbData.toLong())
            output.pbData?.clear(output.cbData.toLong())
            return encrypted
        } else {
            // The error code is fetched right after the failed call so it still belongs to that
            // call.
            val errorCode = Kernel32.INSTANCE.GetLastError()
            val errorMessage = Kernel32Util.formatMessage(errorCode)
            LogHelper.logAsync("CryptProtectData failed with error code: $errorCode - $errorMessage")
            throw SecurityException("CryptProtectData failed with error code: $errorCode - $errorMessage")
        }
    }

    override fun decrypt(encryptedData: ByteArray): ByteArray? {
        val input = toDataBlob(encryptedData)
        val output = WinCrypt.DATA_BLOB()

        val flags = 0
        val success = Crypt32.INSTANCE.CryptUnprotectData(input, null, null, null, null, flags, output)

        if (success) {
            output.read()
            // The result is null only if the API returned no buffer pointer.
            val decrypted = output.pbData?.getByteArray(0, output.cbData)
            // Clear sensitive data from memory
            output.pbData?.clear(output.cbData.toLong())
            return decrypted
        } else {
            val errorCode = Kernel32.INSTANCE.GetLastError()
            val errorMessage = Kernel32Util.formatMessage(errorCode)
            LogHelper.logAsync("CryptUnprotectData failed with error code: $errorCode - $errorMessage")
            throw SecurityException("CryptUnprotectData failed with error code: $errorCode - $errorMessage")
        }
    }
}
