package io.medrecord.desktop.ui.components

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import io.medrecord.desktop.model.enums.ButtonStyle

/**
 * The caller's content is drawn before the label, for example a leading icon. The label is one
 * line, ellipsised when too long.
 */
@Composable
fun CommonButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    isLoading: Boolean = false, // 加载状态参数
    fontSize: Int = 18,
    style: ButtonStyle = ButtonStyle.Primary,
    customBackgroundColor: Color = MaterialTheme.colorScheme.background,
    customFontColor: Color = MaterialTheme.colorScheme.onBackground,
    content: @Composable RowScope.() -> Unit = {},
) {

    // Each style resolves to background, content colour, optional border and shape together; the
    // destructuring depends on Quadruple keeping that order.
    val (backgroundColor, contentColor, border, shape) = when (style) {
        ButtonStyle.Primary -> Quadruple(
            MaterialTheme.colorScheme.outlineVariant, // 主按钮背景色
            MaterialTheme.colorScheme.onPrimary, // 主按钮文字颜色
            null, // 无边框
            RoundedCornerShape(10.dp)
        )

        ButtonStyle.Secondary -> Quadruple(
            Color.Transparent, // 次按钮背景透明
            MaterialTheme.colorScheme.onSurface.copy(alpha = 0.8f), // 次按钮文字颜色
            BorderStroke(1.dp, MaterialTheme.colorScheme.onSurface.copy(alpha = 0.2f)), // 次按钮边框
            RoundedCornerShape(50.dp)
        )

        // The border uses the background colour, so it matches the fill while still taking the
        // same 1dp as the Secondary outline and keeping both sizes equal.
        ButtonStyle.Custom -> Quadruple(
            customBackgroundColor, // 自定义背景色
            customFontColor, // 自定义文字颜色
            BorderStroke(1.dp, customBackgroundColor), // 自定义边框
            RoundedCornerShape(50.dp)
        )
    }

    // The shape is applied only through clip on the modifier, not the Button's shape parameter, so
    // the border is clipped to it too. Only containerColor is overridden; the label colour comes
    // from contentColor.
    Button(
        onClick = onClick,
        modifier = modifier.clip(shape),
        enabled = enabled,
        colors = ButtonDefaults.buttonColors(containerColor = backgroundColor),
        border = border,
        contentPadding = PaddingValues(horizontal = 15.dp, vertical = 0.dp),
        content = {
            content()
            Text(
                text = text,
                modifier = Modifier.padding(2.dp),
                color = contentColor,
                fontSize = fontSize.sp,
                fontWeight = FontWeight.Medium,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
                style = MaterialTheme.typography.bodyMedium,
            )

            if (isLoading) {
                // Only shown while isLoading; the spinner follows the label, so the 8dp gap keeps
                // it off the text. The button stays clickable while loading unless the caller also
                // clears enabled.
                Spacer(Modifier.width(8.dp))
                CircularProgressIndicator(
                    modifier = Modifier.size(16.dp),
                    color = contentColor,
                    strokeWidth = 2.dp
                )
            }
        }
    )
}
