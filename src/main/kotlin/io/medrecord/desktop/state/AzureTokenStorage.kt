/*
 * Persists a CachedAzureToken as encrypted JSON in a file under the user's home directory. save
 * serializes the token to UTF-8 JSON and hands the bytes to the helper for encryption; load
 * reverses those steps, and clear deletes the file.
 */
package io.medrecord.desktop.state

import io.medrecord.desktop.helper.SecureStorageHelper

import java.io.File

import kotlinx.serialization.json.Json

class AzureTokenStorage(
    private val dpapiHelper: SecureStorageHelper,
) {
    private val tokenFile = File(System.getProperty("user.home"), ".healthtalk/azure_token.json")
    private val json = Json { ignoreUnknownKeys = true }

    fun save(token: CachedAzureToken) {
        tokenFile.parentFile.mkdirs()
        val secret = json.encodeToString(CachedAzureToken.serializer(), token)
        val bytes = secret.toByteArray(Charsets.UTF_8)
        val encrypted = dpapiHelper.encrypt(bytes)
        // When encryption yields null, nothing is written and any earlier file stays as it was.
        if (encrypted != null) {
            tokenFile.writeBytes(encrypted)

            tokenFile.setReadable(true, true)
            tokenFile.setWritable(true, true)
        }
    }

    fun load(): CachedAzureToken? {
        if (!tokenFile.exists()) return null
        return try {
            val encryptedBytes = tokenFile.readBytes()
            val decrypted = dpapiHelper.decrypt(encryptedBytes)?.toString(Charsets.UTF_8)
            decrypted?.let { json.decodeFromString(CachedAzureToken.serializer(), it) }
        } catch (_: Exception) {
            null
        }
    }

    fun clear() {
        if (tokenFile.exists()) {
            tokenFile.delete()
        }
    }
}
