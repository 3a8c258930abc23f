/*
 * Registers the app's use cases in a Koin module, each as a lazily created singleton that is
 * shared once built; each get() resolves one constructor argument by its type from the loaded
 * modules.
 */
package io.medrecord.desktop.dependency

import io.medrecord.desktop.usecase.AppointmentUseCase
import io.medrecord.desktop.usecase.AudioUploadingUseCase
import io.medrecord.desktop.usecase.AutoLoginUseCase
import io.medrecord.desktop.usecase.ConversationMappingUseCase
import io.medrecord.desktop.usecase.CredentialsLoginUseCase
import io.medrecord.desktop.usecase.InitUserUseCase
import io.medrecord.desktop.usecase.MicrosoftLoginUseCase
import io.medrecord.desktop.usecase.TotpUseCase
import io.medrecord.desktop.usecase.TranslationUseCase
import org.koin.dsl.module

val useCaseModule = module {
    // Each get() needs a matching definition in a loaded module, or Koin throws when this use case
    // is first requested.
    single { AudioUploadingUseCase(get(), get(), get(), get(), get()) }
    single { AppointmentUseCase(get()) }
    single { AutoLoginUseCase(get(), get(), get()) }
    single { MicrosoftLoginUseCase(get(), get(), get()) }
    single { TotpUseCase(get(), get()) }
    single { CredentialsLoginUseCase(get(), get(), get()) }
    single { InitUserUseCase(get()) }
    single { ConversationMappingUseCase(get()) }
    single { TranslationUseCase(get()) }
}
