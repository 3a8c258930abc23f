@file:JvmName("JVMPlatformKt")

package io.medrecord.desktop

/**
 * Returns a new instance on every call rather than a shared one.
 */
fun getPlatform():JVMPlatform {
    return JVMPlatform()
}
