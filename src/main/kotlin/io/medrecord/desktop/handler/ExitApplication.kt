package io.medrecord.desktop.handler

import kotlin.system.exitProcess

/**
 * Ends the JVM at once; it is called from the updater's callback on a background thread, where no
 * Compose application scope is at hand.
 */
fun exitApplication() {
    // exitProcess still runs registered shutdown hooks, so a registered wake lock release happens
    // here too.
    exitProcess(0)
}
