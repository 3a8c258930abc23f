/*
 * Names the four run states of an appointment, each paired with a lowercase string label.
 */
package io.medrecord.desktop.model.enums

import kotlinx.serialization.Serializable

@Serializable
enum class AppointmentStatus(val label: String) {
    NOT_STARTED("not.started"),
    STARTED("started"),
    PAUSED("paused"),
    STOPPED("stopped")
}
