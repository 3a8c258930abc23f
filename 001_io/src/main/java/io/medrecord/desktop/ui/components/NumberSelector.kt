package io.medrecord.desktop.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Remove
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.sp

@Composable
fun NumberSelector(
    label: String,
    number: Int,
    onNumberChange: (Int) -> Unit,
    modifier: Modifier = Modifier,
    min: Int = Int.MIN_VALUE,
    max: Int = Int.MAX_VALUE,
) {
    // Seeded only once from number, so later changes to number from the caller do not reset the
    // field; after first composition the text is owned here.
    var text by remember {
        mutableStateOf(number.toString())
    }

    // Keyed on the bounds and callback so a change to any of them rebuilds the handler instead of
    // keeping stale values.
    val onTextChange = remember(min, max, onNumberChange) {
        { value: String ->
            if (value.all { it.isDigit() }) {
                val number = value.toIntOrNull() ?: 0
                // Out-of-range input is dropped, so the field keeps its previous text.
                if (min <= number && number <= max) {
                    text = value
                    onNumberChange(number)
                }
            } else if (value.isEmpty()) {
                text = ""
                onNumberChange(0)
            }
        }
    }

    OutlinedTextField(
        value = text,
        onValueChange = onTextChange,
        modifier = modifier.fillMaxWidth(),
        label = {
            Text(
                label,
                fontSize = 14.sp,
            )
        },
        trailingIcon = {
            val onIncrement = remember(max, onNumberChange) {
                {
                    // Empty text counts as 0, so pressing + on an empty field gives 1.
                    val newValue = (text.toIntOrNull() ?: 0) + 1
                    if (newValue <= max) {
                        text = newValue.toString()
                        onNumberChange(newValue)
                    }
                }
            }
            val onDecrement = remember(min, onNumberChange) {
                {
                    // With the default min, 0 steps down to -1, a value that could not be typed.
                    val newValue = (text.toIntOrNull() ?: 0) - 1
                    if (newValue >= min) {
                        text = newValue.toString()
                        onNumberChange(newValue)
                    }
                }
            }
            Row(
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top,
            ) {
                IconButton(
                    onClick = onIncrement,
                ) {
                    Icon(imageVector = Icons.Default.Add, contentDescription = null)
                }
                IconButton(
                    onClick = onDecrement,
                ) {
                    Icon(imageVector = Icons.Default.Remove, contentDescription = null)
                }
            }
        },
        singleLine = true,
    )
}
