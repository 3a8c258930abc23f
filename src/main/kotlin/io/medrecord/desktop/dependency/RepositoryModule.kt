/*
 * Registers the app's repository classes with Koin so other code can inject them; each is built
 * from one dependency that Koin resolves by its constructor parameter type from the modules loaded
 * with this one.
 */
package io.medrecord.desktop.dependency

import io.medrecord.desktop.repository.AppointmentRepository
import io.medrecord.desktop.repository.ConversationMappingRepository
import io.medrecord.desktop.repository.HubConnectionRepository
import io.medrecord.desktop.repository.PersonRepository
import io.medrecord.desktop.repository.SignInRepository
import io.medrecord.desktop.repository.TokenRepository
import io.medrecord.desktop.repository.TranslationRepository
import io.medrecord.desktop.repository.TwoFaRepository
import org.koin.dsl.module

val repositoryModule = module {
    // Each single yields one shared instance, created on first request.
    single { HubConnectionRepository(get()) }
    single { AppointmentRepository(get()) }
    single { SignInRepository(get()) }
    single { TokenRepository(get()) }
    single { TwoFaRepository(get()) }
    single { PersonRepository(get()) }
    single { ConversationMappingRepository(get()) }
    single { TranslationRepository(get()) }
}
