/*
 * Builds a greeting naming the running Java version, read once per instance.
 */
package io.medrecord.desktop

class Greeting {
    private val platform = getPlatform()

    fun greet(): String {
        return "Hello, ${platform.name}!"
    }
}
