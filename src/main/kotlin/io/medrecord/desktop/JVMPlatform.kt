/*
 * Supplies a new platform object whose name comes from the JVM's java.version system property.
 */
package io.medrecord.desktop

fun getPlatform():JVMPlatform {
    return JVMPlatform()
}

class JVMPlatform {
    val name: String = "Java ${System.getProperty("java.version")}"
}
