/*
 * Wraps OutlinedTextField as a single-line field with a decimal keyboard. It holds no state, so
 * the text shown is always the caller's value, and edits return only through onChange.
 */
package sk.privelix.reg

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType

/** A one-line number field; the caller owns its text. */
@Composable
internal fun Num(label: String, value: String, onChange: (String) -> Unit) {
    // The decimal keyboard does not filter input, so callers parse with fallbacks.
    OutlinedTextField(value, onChange, Modifier.fillMaxWidth(), label = { Text(label) }, singleLine = true,
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal))
}
