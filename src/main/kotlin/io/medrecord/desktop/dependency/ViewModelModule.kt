/*
 * Registers each desktop view model in a Koin module as a singleton, so every place that injects
 * one shares the same instance and its state. Constructor arguments are resolved through get()
 * from bindings declared elsewhere, and creation happens lazily on first request.
 */
package io.medrecord.desktop.dependency

import io.medrecord.desktop.viewmodel.AppointmentViewModel
import io.medrecord.desktop.viewmodel.ConversationMappingViewModel
import io.medrecord.desktop.viewmodel.CredentialsLoginViewModel
import io.medrecord.desktop.viewmodel.LoginViewModel
import io.medrecord.desktop.viewmodel.TotpViewModel
import io.medrecord.desktop.viewmodel.TranslationViewModel
import io.medrecord.desktop.viewmodel.UserViewModel
import io.medrecord.desktop.viewmodel.WebSocketViewModel
import org.koin.dsl.module

val viewModelModule = module {
	single {
		WebSocketViewModel(get(), get(), get())
	}

	single {
		AppointmentViewModel(get(), get(), get())
	}

	single {
		// Each get() infers its type from the matching constructor parameter, so adding a
		// parameter needs another get() here.
		LoginViewModel(get(), get(), get(), get(), get(), get(), get())
	}

	single {
		TotpViewModel(get(), get(), get())
	}

	single {
		CredentialsLoginViewModel(get(), get(), get(), get())
	}

	single {
		UserViewModel(get(), get())
	}

	single {
		ConversationMappingViewModel(get(), get(), get())
	}

	single {
		TranslationViewModel(get(), get())
	}
}
