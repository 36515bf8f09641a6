/*
 * Wraps Material 3's OutlinedTextField with a fixed 8dp rounded shape and passes every other
 * listed parameter straight through, so screens share one corner style without repeating it. It
 * holds no state: the caller owns value and must store what onValueChange reports for typed text
 * to appear.
 */
package br.com.drarenex.totem.ui.components

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.OutlinedTextField
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp

/**
 * [OutlinedTextField] no estilo do totem (cantos de 8dp). Os parâmetros têm o mesmo papel dos
 * do Material 3.
 */
@Composable
fun TotemOutlinedTextField(
    value: String,
    onValueChange: (String) -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    label: (@Composable () -> Unit)? = null,
    placeholder: (@Composable () -> Unit)? = null,
    supportingText: (@Composable () -> Unit)? = null,
    isError: Boolean = false,
    visualTransformation: VisualTransformation = VisualTransformation.None,
    keyboardOptions: KeyboardOptions = KeyboardOptions.Default,
    singleLine: Boolean = false,
) {
    // Only the shape is fixed here. Any OutlinedTextField option not exposed above, such as colors
    // or icons, keeps its Material default and cannot be set by callers of this wrapper.
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = modifier,
        enabled = enabled,
        label = label,
        placeholder = placeholder,
        supportingText = supportingText,
        isError = isError,
        visualTransformation = visualTransformation,
        keyboardOptions = keyboardOptions,
        singleLine = singleLine,
        shape = RoundedCornerShape(8.dp),
    )
}
