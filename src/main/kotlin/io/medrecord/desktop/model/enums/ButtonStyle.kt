/*
 * Names the three button appearances: two fixed styles and a Custom choice.
 */
package io.medrecord.desktop.model.enums

enum class ButtonStyle {
    Primary,
    Secondary,
    Custom
}
