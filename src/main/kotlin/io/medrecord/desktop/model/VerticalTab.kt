package io.medrecord.desktop.model

import org.jetbrains.compose.resources.DrawableResource

/**
 * Vertical tab model.
 */
data class VerticalTab(
    val text: String,
    val icon: DrawableResource
)
