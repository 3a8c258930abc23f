/*
 * Declares a pair of byte-array transforms, encrypt and decrypt, each with a nullable result.
 */
package io.medrecord.desktop.helper

interface SecureStorageHelper {
    fun encrypt(data: ByteArray): ByteArray?
    fun decrypt(encryptedData: ByteArray): ByteArray?
}
