/*
 * Persists a SessionData to a file under the user's home directory. Saving serializes it to JSON,
 * encrypts the UTF-8 bytes through the injected helper and writes the result as Base64 text.
 * Loading reverses those steps.
 */
package io.medrecord.desktop.state

import io.medrecord.desktop.helper.LogHelper
import io.medrecord.desktop.helper.SecureStorageHelper
import java.io.File
import java.util.Base64
import kotlinx.serialization.json.Json

class SessionStorage(
    private val dpapiHelper: SecureStorageHelper
) {
    // A test points this at a file of its own.
    internal var sessionFile =
        File(System.getProperty("user.home"), ".healthtalk/session.json")

    private val json = Json { ignoreUnknownKeys = true }

    // Save session data securely
    fun save(session: SessionData) {
        sessionFile.parentFile.mkdirs()
        val secret = json.encodeToString(SessionData.serializer(), session)
        val bytes = secret.toByteArray(Charsets.UTF_8)
        val encrypted = dpapiHelper.encrypt(bytes)
        // If encryption returns null, nothing is written and any earlier file is left as it was.
        if(encrypted != null) {
            val base64Encoded = Base64.getEncoder().encodeToString(encrypted)
            sessionFile.writeText(base64Encoded)
            // The true second argument applies the read and write grants to the owner only.
            sessionFile.setReadable(true, true)
            sessionFile.setWritable(true, true)
        }
    }

    // Load session data
    fun load(): SessionData? {
        if (!sessionFile.exists()) return null
        return try {
            val base64Encoded = sessionFile.readText()
            val encryptedBytes = Base64.getDecoder().decode(base64Encoded)
            val decrypted = dpapiHelper.decrypt(encryptedBytes)?.toString(Charsets.UTF_8)
            // A null decrypt result yields null rather than throwing.
            decrypted?.let { json.decodeFromString(SessionData.serializer(), it) }
        } catch (e: Exception) {
            LogHelper.logAsync("Failed to load session data:\n${e.stackTraceToString()}")
            null
        }
    }

    fun clear() {
        if (sessionFile.exists()) {
            sessionFile.delete()
        }
    }
}
