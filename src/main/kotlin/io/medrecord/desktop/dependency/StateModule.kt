/*
 * Registers app, login-flow and TOTP-flow state as Koin singletons shared by every resolver.
 */
package io.medrecord.desktop.dependency

import io.medrecord.desktop.handler.StompConnectionManager
import io.medrecord.desktop.state.AppState
import io.medrecord.desktop.state.LoginFlowState
import io.medrecord.desktop.state.TotpFlowState
import io.medrecord.desktop.util.UrlLauncher
import org.koin.core.module.Module
import org.koin.dsl.module

val stateModule: Module = module {
	// Resolution fails unless UrlLauncher and StompConnectionManager are registered in a loaded
	// module.
	single { AppState(get<UrlLauncher>(), get<StompConnectionManager>()) }
	single { LoginFlowState() }
	single { TotpFlowState() }
}
