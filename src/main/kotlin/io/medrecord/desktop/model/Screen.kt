/*
 * Closed set of two top-level screens, each a singleton object.
 */
package io.medrecord.desktop.model

sealed class Screen {
    object Login : Screen()
    object Home : Screen()
}
