/*
 * Declares a Koin module that registers the connection service and seven API services as
 * singletons, each built once on first request and shared by every component that resolves it.
 */
package io.medrecord.desktop.dependency

import io.medrecord.desktop.api.AppointmentApiService
import io.medrecord.desktop.api.ConversationMappingApiService
import io.medrecord.desktop.api.PersonApiService
import io.medrecord.desktop.api.SignInApiService
import io.medrecord.desktop.api.StompConnectionService
import io.medrecord.desktop.api.TokenApiService
import io.medrecord.desktop.api.TranslationApiService
import io.medrecord.desktop.api.TwoFaApiService
import io.medrecord.desktop.api.impl.StompConnectionServiceImpl
import org.koin.core.module.Module
import org.koin.dsl.module

val serviceModule: Module = module {
	// Bound under the interface type, so consumers must request StompConnectionService; the
	// implementation class itself is not resolvable.
	single<StompConnectionService> { StompConnectionServiceImpl() }
	single { AppointmentApiService(get()) }
	single { SignInApiService(get()) }
	single { TokenApiService(get()) }
	single { TwoFaApiService(get()) }
	single { PersonApiService(get()) }
	single { ConversationMappingApiService(get()) }
	single { TranslationApiService(get()) }
}
