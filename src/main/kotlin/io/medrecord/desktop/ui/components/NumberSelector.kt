/*
 * Renders an integer entry field whose text is kept as local state and reported to the caller as
 * an Int through onNumberChange on each accepted change. Typed edits and the trailing up and down
 * buttons each parse the current text and check the result against min and max. Only then do they
 * update both the text and the caller, so rejected input leaves both untouched.
 */
package io.medrecord.desktop.ui.components

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.sp

@Composable
fun NumberSelector(
    isTalkDetailsEditable: Boolean,
    label: String,
    number: Int,
    onNumberChange: (Int) -> Unit,
    modifier: Modifier = Modifier,
    min: Int = Int.MIN_VALUE,
    max: Int = Int.MAX_VALUE,
) {

    // The remember has no key, so the text is seeded from number on first composition and
    // afterwards changes only through this field's own handlers.
    var text by remember { mutableStateOf(number.toString()) }

    OutlinedTextField(
        value = text,
        onValueChange = { newValue ->
            if (newValue.all { it.isDigit() }) {
                // An empty string passes the digit check, so clearing the field reports 0 while
                // the text stays empty; when min is above 0, the clear is dropped. A minus sign
                // fails the check, so typing can never produce a negative value; negatives come
                // only from the decrement button.
                val newInt = if (newValue.isEmpty()) 0 else newValue.toIntOrNull()
                // Out-of-range input, a digit string too large for an Int among it, is dropped, so
                // the field keeps its previous text and the caller hears nothing.
                if (newInt != null && newInt in min..max) {
                    text = newValue
                    onNumberChange(newInt)
                }
            } else if (newValue.isEmpty()) {
                text = ""
                onNumberChange(0)
            }
        },
        modifier = modifier.fillMaxWidth(),
        enabled = isTalkDetailsEditable,
        readOnly = !isTalkDetailsEditable,
        textStyle = MaterialTheme.typography.displaySmall,
        label = { Text(label, fontSize = 14.sp) },
        trailingIcon = {
            Row {
                // Blank or unparsable text counts as 0, so pressing up on an empty field gives 1;
                // when the value is already at max, the press does nothing.
                IconButton(
                    onClick = {
                        val newValue = (text.toIntOrNull() ?: 0) + 1
                        if (newValue <= max) {
                            text = newValue.toString()
                            onNumberChange(newValue)
                        }
                    },
                    enabled = isTalkDetailsEditable,
                ) {
                    Icon(
                        imageVector = Icons.Default.KeyboardArrowUp,
                        contentDescription = "Increase"
                    )
                }
                // Mirrors the up button: with min = 0 and text "0", the result -1 falls below min
                // and the press is ignored.
                IconButton(
                    onClick = {
                        val newValue = (text.toIntOrNull() ?: 0) - 1
                        if (newValue >= min) {
                            text = newValue.toString()
                            onNumberChange(newValue)
                        }
                    },
                    enabled = isTalkDetailsEditable,
                ) {
                    Icon(
                        imageVector = Icons.Default.KeyboardArrowDown,
                        contentDescription = "Decrease"
                    )
                }
            }
        },
        singleLine = true,
    )
}
