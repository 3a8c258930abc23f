/*
 * Holds the current TotpStep in a MutableStateFlow that starts at Setup and is replaced by goTo.
 */
package io.medrecord.desktop.state

import io.medrecord.desktop.model.auth.TotpStep
import kotlinx.coroutines.flow.MutableStateFlow

class TotpFlowState {
    val step = MutableStateFlow<TotpStep>(TotpStep.Setup)

    fun goTo(step: TotpStep) {
        // Collectors are not notified if the new step equals the current one.
        this.step.value = step
    }
}
