/*
 * Pairs a title with a composable lambda that draws the body.
 */
package io.medrecord.desktop.model

import androidx.compose.runtime.Composable

data class ExpandableItem(
    val title: String,
    val content: @Composable () -> Unit
)
