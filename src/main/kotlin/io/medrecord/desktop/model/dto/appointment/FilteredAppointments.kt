/*
 * Holds appointment payloads split into completed, ongoing and upcoming lists, each empty by
 * default.
 */
package io.medrecord.desktop.model.dto.appointment

data class FilteredAppointments(
    val completed: List<AppointmentPayload> = listOf(),
    val ongoing: List<AppointmentPayload> = listOf(),
    val upcoming: List<AppointmentPayload> = listOf(),
) {
    /**
     * True for a default-constructed instance, since every list starts empty.
     */
    fun allEmpty(): Boolean {
        return listOf(ongoing, completed, upcoming).all { it.isEmpty() }
    }
}
