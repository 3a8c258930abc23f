/*
 * Holds the current login step as an observable flow, starting at Credentials.
 */
package io.medrecord.desktop.state

import io.medrecord.desktop.model.auth.LoginStep

import kotlinx.coroutines.flow.MutableStateFlow

class LoginFlowState {
    val step = MutableStateFlow<LoginStep>(LoginStep.Credentials)

    fun goTo(step: LoginStep) {
        this.step.value = step
    }
}
