package io.medrecord.desktop

class JVMPlatform {
    /**
     * Read from the system property once, when the object is built; the text is "Java " followed
     * by that version.
     */
    val name: String = "Java ${System.getProperty("java.version")}"
}
