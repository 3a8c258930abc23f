/*
 * Pairs a typed value with its display label; isSelected is nullable and defaults to false.
 */
package io.medrecord.desktop.model

data class DropdownOption<T>(
    val value: T,
    val label: String,
    val isSelected: Boolean? = false
)
