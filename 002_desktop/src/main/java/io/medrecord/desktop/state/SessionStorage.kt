package io.medrecord.desktop.state

import io.medrecord.desktop.helper.LogHelper
import io.medrecord.desktop.helper.SecureStorageHelper
import java.io.File
import java.util.Base64
import kotlinx.serialization.json.Json

class SessionStorage(private val dpapiHelper: SecureStorageHelper) {
    /**
     * Fixed path under the user's home directory; parent folders are created on save.
     */
    private val sessionFile = File(System.getProperty("user.home"), ".healthtalk/session.json")
    private val json = Json { ignoreUnknownKeys = true }

    fun save(session: SessionData) {
        sessionFile.parentFile.mkdirs()
        val jsonStr = json.encodeToString(SessionData.serializer(), session)
        // Session is stored encrypted and Base64-encoded; nothing is written if encryption fails
        dpapiHelper.encrypt(jsonStr.toByteArray())?.let { encrypted ->
            val base64 = Base64.getEncoder().encodeToString(encrypted)
            sessionFile.writeText(base64)
            // Owner-only read and write; applied after writing, so permissions are set only once
            // the file exists.
            sessionFile.setReadable(true, true) // owner only
            sessionFile.setWritable(true, true)
        }
    }

    /**
     * Returns null when the file is absent, decryption yields null, or any read, Base64 or JSON
     * step throws.
     */
    fun load(): SessionData? {
        if (!sessionFile.exists()) return null
        return try {
            val base64 = sessionFile.readText()
            val encryptedBytes = Base64.getDecoder().decode(base64)
            // Decrypted bytes are turned into a string with the platform default charset, while
            // save encodes with UTF-8.
            dpapiHelper.decrypt(encryptedBytes)?.let { decrypted ->
                json.decodeFromString(SessionData.serializer(), String(decrypted))
            }
        } catch (e: Exception) {
            LogHelper.logAsync("Failed to load session data:\n" + e.stackTraceToString())
            null
        }
    }

    fun clear() {
        // Deleting an absent file is skipped; the delete result is not checked.
        if (sessionFile.exists()) sessionFile.delete()
    }
}
