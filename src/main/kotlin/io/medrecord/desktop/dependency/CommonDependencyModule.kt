/*
 * Groups the shared Koin modules into one list for use together.
 */
package io.medrecord.desktop.dependency

val commonDependencyModules = listOf(
    stateModule,
    useCaseModule,
    viewModelModule,
    useCaseModule,
    repositoryModule,
    serviceModule,
    httpClientModule,
    handlerModule
)
