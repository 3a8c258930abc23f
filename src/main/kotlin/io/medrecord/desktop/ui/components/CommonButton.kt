/*
 * Renders a Material 3 button whose container colour, text colour, border and corner shape are
 * picked from a ButtonStyle, with optional overrides for corners, elevation and title size. The
 * style is first resolved into local values, which then feed the Button and the Row inside it. The
 * Row lays out the caller's content slot, an optional spacer, the title and, while loading, a
 * small spinner.
 */
package io.medrecord.desktop.ui.components

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import io.medrecord.desktop.model.enums.ButtonStyle

// The default content slot, so that a button without content gets no spacer before its title.
private val NoContent: @Composable RowScope.() -> Unit = {}

/**
 * A common button composable that can be styled based on the [ButtonStyle] enum, with loading and content support with a title.
 * [cornerRadius] (dp) replaces the style's corner shape, [elevation] (dp) sets the resting elevation,
 * [size] (sp) overrides [fontSize] for the title, and [iconTint] is the content colour of the content slot.
 */
@Composable
fun CommonButton(text: String,
                 onClick: () -> Unit,
                 modifier: Modifier = Modifier,
                 enabled: Boolean = true,
                 isLoading: Boolean = false,
                 fontSize: Int = 18,
                 style: ButtonStyle = ButtonStyle.Primary,
                 customBackgroundColor: Color = MaterialTheme.colorScheme.background,
                 customFontColor: Color = MaterialTheme.colorScheme.onBackground,
                 cornerRadius: Int? = null,
                 elevation: Int? = null,
                 size: Int? = null,
                 iconTint: Color? = null,
                 content : @Composable RowScope.() -> Unit = NoContent) {
    val colorScheme = MaterialTheme.colorScheme

    // Only Custom reads customBackgroundColor, so its default, the theme background, matters only
    // for that style.
    val containerColor = when (style) {
        ButtonStyle.Primary -> colorScheme.outlineVariant
        ButtonStyle.Secondary -> Color.Transparent
        ButtonStyle.Custom -> customBackgroundColor
    }

    // This colour tints only the title and the spinner. It is not passed to buttonColors, so the
    // content slot gets the Button's own content colour unless iconTint is set.
    val contentColor =  when (style) {
        ButtonStyle.Primary -> colorScheme.onPrimary
        ButtonStyle.Secondary -> colorScheme.onSurface.copy(alpha = 0.8f)
        ButtonStyle.Custom -> customFontColor
    }

    // Primary draws no border, and Custom draws its border in its own background colour, so a red
    // Custom button gets a 1 dp red outline that blends into its fill.
    val borderStroke = when (style) {
        ButtonStyle.Primary -> null
        ButtonStyle.Secondary -> BorderStroke(1.dp, colorScheme.onSurface.copy(alpha = 0.8f))
        ButtonStyle.Custom -> BorderStroke(1.dp, customBackgroundColor)
    }

    // An explicit cornerRadius wins over every style: cornerRadius = 4 gives a 4 dp shape even for
    // Secondary, which otherwise uses 50 dp.
    val shape = when (style) {
        ButtonStyle.Primary -> RoundedCornerShape(10.dp)
        ButtonStyle.Secondary -> RoundedCornerShape(50.dp)
        ButtonStyle.Custom -> RoundedCornerShape(50.dp)
    }.let { styleShape -> if (cornerRadius != null) RoundedCornerShape(cornerRadius.dp) else styleShape }

    // size, when given, overrides fontSize for the title.
    val fontSize = size ?: fontSize

    // The resolved shape reaches the Button only through clip on the modifier. When elevation is
    // null, the library's default elevations are kept.
    Button(
        onClick = onClick,
        modifier = modifier.clip(shape),
        enabled = enabled,
        colors = ButtonDefaults.buttonColors(
            containerColor = containerColor
        ),
        elevation = if (elevation != null) ButtonDefaults.buttonElevation(defaultElevation = elevation.dp) else ButtonDefaults.buttonElevation(),
        border = borderStroke
        ) {
        Row(
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // iconTint is provided only around the content slot, so the title keeps contentColor
            // either way.
            if (iconTint != null) {
                CompositionLocalProvider(LocalContentColor provides iconTint) { content() }
            } else {
                content()
            }
            // The test is by reference, so only the shared NoContent default skips the spacer. A
            // caller's own empty lambda still adds the 8 dp gap.
            if (content !== NoContent) { // Check if the content is not empty
                Spacer(modifier = Modifier.width(8.dp))
            }
            Text(
                text = text,
                modifier = Modifier.padding(2.dp),
                color = contentColor,
                fontSize = fontSize.sp,
                fontWeight = FontWeight.Medium
            )
            // The spinner sits after the title and neither replaces it nor disables the button, so
            // clicks still reach onClick while loading unless enabled is false.
            if (isLoading){
                Spacer(modifier = Modifier.width(8.dp))
                CircularProgressIndicator(
                    modifier = Modifier.size(16.dp),
                    color = contentColor,
                    strokeWidth = 2.dp
                )
            }
        }
    }
}
