package io.medrecord.desktop.dependency

import io.medrecord.desktop.state.AppState
import io.medrecord.desktop.state.LoginFlowState
import io.medrecord.desktop.state.TotpFlowState
import io.medrecord.desktop.util.UrlLauncher
import org.koin.dsl.module

/**
 * Each state is single, so every consumer shares one instance; AppState also needs UrlLauncher
 * registered elsewhere.
 */
val stateModule =
    module {
        single { AppState(get<UrlLauncher>()) }
        single { LoginFlowState() }
        single { TotpFlowState() }
    }
