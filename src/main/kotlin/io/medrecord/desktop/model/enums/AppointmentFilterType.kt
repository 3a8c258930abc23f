/*
 * Lists the two ways appointments can be filtered. Each entry holds a translation key, which
 * toDropdownOption turns into a localized label inside a composable.
 */
package io.medrecord.desktop.model.enums

import androidx.compose.runtime.Composable
import io.medrecord.desktop.i18n.label
import io.medrecord.desktop.model.DropdownOption
import kotlinx.serialization.Serializable

@Serializable
enum class AppointmentFilterType(val description: String) {
    BY_DATE("appointment.filter.byDate"),
    BY_NAME("appointment.filter.byName");

    @Composable
    fun toDropdownOption(): DropdownOption<AppointmentFilterType> =
        DropdownOption(this, description.label())
}
