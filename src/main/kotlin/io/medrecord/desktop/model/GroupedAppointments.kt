/*
 * Holds appointment payloads in lists keyed by their LocalDate.
 */
package io.medrecord.desktop.model

import io.medrecord.desktop.model.dto.appointment.AppointmentPayload
import java.time.LocalDate

data class GroupedAppointments(
    val byDate: Map<LocalDate, List<AppointmentPayload>>
)
