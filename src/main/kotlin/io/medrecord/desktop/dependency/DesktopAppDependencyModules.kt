/*
 * Groups the desktop-only service and handler Koin modules into one list.
 */
package io.medrecord.desktop.dependency

val desktopAppDependencyModules = listOf(
    desktopServiceModule,
    desktopHandlerModule
)
